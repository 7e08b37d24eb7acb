/*
 * Tests DesktopPaidClient, the bundle of gate, billing, connect, identity, logout and
 * account-deletion services that shares one files folder. It runs against a fresh API stub and
 * temp folder per test. The checks look at both the server answers and the files the client leaves
 * behind. The token file shows sign-in, relinking and wiping, and entitlement.json is the cached
 * access decision the gate falls back on when the server is unreachable.
 */
package com.renvovel.desktop.paid

import com.renvovel.core.billing.allowed
import com.renvovel.core.client.ConnectService
import com.renvovel.core.model.ServerHop
import com.renvovel.core.net.FelsApiException
import com.renvovel.stubs.FelsApiStub
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DesktopPaidClientTest {
    private val stub = FelsApiStub().start()
    private val dir: File = Files.createTempDirectory("paid").toFile()
    /**
     * Built after stub starts, and closed in tearDown before the stub stops and the folder is
     * removed.
     */
    private val c = DesktopPaidClient.create(stub.baseUrl, dir)
    private val hour = 3_600_000L

    @AfterTest
    fun tearDown() {
        c.close()
        stub.stop()
        dir.deleteRecursively()
    }

    /**
     * Null once the token file is gone, which is how logout and deletion are checked.
     */
    private fun token() = File(dir, "token").takeIf { it.exists() }?.readText()

    private fun post(url: String, form: String): Int = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI(url)).POST(HttpRequest.BodyPublishers.ofString(form)).build(),
        HttpResponse.BodyHandlers.ofString(),
    ).statusCode()

    @Test
    fun signInSavesATokenThatLaterCallsReuse() = runBlocking {
        c.gate.refresh(System.currentTimeMillis())
        val first = assertNotNull(token())
        // The token file must be readable and writable by its owner only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(File(dir, "token").toPath())))
        c.billing.devices()
        // An unchanged file shows that the second call reused the saved token instead of signing
        // in again.
        assertEquals(first, token())
    }

    @Test
    fun gateFollowsTheServerAndFallsBackToTheCacheOnlyUntilItExpires() = runBlocking {
        val now = System.currentTimeMillis()
        assertFalse(c.gate.refresh(now).allowed)
        stub.grantAccess(c.identity.deviceId(), now + hour)
        val granted = c.gate.refresh(now)
        assertTrue(granted.allowed)
        assertNotNull(granted.serverId)
        stub.stop()
        // With the server stopped and the same now, the cached grant is returned unchanged. At now
        // + 2 h the grant (until now + 1 h) has expired, so the refresh must fail instead.
        assertEquals(granted, c.gate.refresh(now))
        assertFailsWith<Exception> { c.gate.refresh(now + 2 * hour) }
        // assertFailsWith returns the exception, so Unit keeps the runBlocking test returning
        // Unit.
        Unit
    }

    @Test
    fun connectIsDeniedWhileUnpaidAndReadyWithAFreshKeyOnceGranted() = runBlocking {
        assertEquals(ConnectService.Result.Denied("subscription_inactive"), c.connect.fetchProfile("DE", null))
        stub.grantAccess(c.identity.deviceId(), System.currentTimeMillis() + hour)
        // Each lambda ends in assertIs, so hops is a list of AmneziaWg hops from two separate
        // fetches.
        val hops = List(2) {
            val ready = assertIs<ConnectService.Result.Ready>(c.connect.fetchProfile("NL", null))
            assertEquals("nl-1", ready.profile.id)
            assertEquals("10.66.0.1", ready.profile.dns)
            assertIs<ServerHop.AmneziaWg>(ready.profile.hops.single())
        }
        for (hop in hops) {
            assertEquals("127.0.0.1" to 51820, hop.host to hop.port)
            assertEquals(32, Base64.getDecoder().decode(hop.serverPublicKey).size)
            assertEquals(4, hop.jc)
        }
        // Both fetches share the server key, but each gets its own client key and address.
        assertEquals(hops[0].serverPublicKey, hops[1].serverPublicKey)
        assertNotEquals(hops[0].clientPrivateKey, hops[1].clientPrivateKey)
        assertNotEquals(hops[0].address, hops[1].address)
    }

    @Test
    fun deviceLinkIsConfirmedInTheBrowserAndHandsOverTheAccountToken() = runBlocking {
        val start = c.billing.linkStart()
        assertEquals("waiting", c.billing.linkStatus(start.code).state)
        val before = token()
        // The e-mail is sent mixed-case and encoded; the confirmed status must report it
        // lowercased.
        assertEquals(200, post("${start.browserUrl}/confirm", "email=User%40Example.com"))
        val status = c.billing.linkStatus(start.code)
        assertEquals("confirmed", status.state)
        assertEquals("user@example.com", status.email)
        // Confirmation hands the device a new account token, so the stored token changes.
        assertNotEquals(before, token())
        assertEquals("user@example.com", c.billing.devices().email)
    }

    @Test
    fun logoutWipesTheTokenAndCacheEvenWhenTheServerIsGone() = runBlocking {
        c.gate.refresh(System.currentTimeMillis())
        assertTrue(File(dir, "entitlement.json").exists())
        // Logout removes the token and the cached decision whenever it succeeds.
        assertTrue(c.logout.perform().serverAcknowledged)
        assertNull(token())
        assertFalse(File(dir, "entitlement.json").exists())
        // Signs in again so there is a token to remove, then stops the server. Logout is not
        // acknowledged, but the token is still removed locally.
        c.gate.refresh(System.currentTimeMillis())
        stub.stop()
        assertFalse(c.logout.perform().serverAcknowledged)
        assertNull(token())
    }

    @Test
    fun confirmedDeletionWipesTheTokenAndCache() = runBlocking {
        c.gate.refresh(System.currentTimeMillis())
        val start = c.accountDeletion.start()
        assertEquals("waiting", c.accountDeletion.poll())
        // While deletion is only waiting, the token must stay.
        assertNotNull(token())
        assertEquals(200, post("${start.browserUrl}/confirm", ""))
        assertEquals("done", c.accountDeletion.poll())
        assertNull(token())
        assertFalse(File(dir, "entitlement.json").exists())
    }

    @Test
    fun refusalsArriveWithStatusAndErrorBody() = runBlocking {
        // A refusal keeps both the HTTP status and the raw error body.
        val e = assertFailsWith<FelsApiException> { c.billing.redeem("NOPE") }
        assertEquals(422, e.status)
        assertEquals("""{"error":"not_found"}""", e.bodyText)
        stub.addCode("GIFT", 30)
        assertEquals(30, c.billing.redeem("GIFT").addedDays)
        // A redeemed code extends access, so the gate now allows.
        assertTrue(c.gate.refresh(System.currentTimeMillis()).allowed)
    }
}
