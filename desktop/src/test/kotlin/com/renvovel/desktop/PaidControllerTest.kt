/*
 * Tests PaidController, the state holder behind the paid screens, against an in-process API stub.
 * Each test gets a fresh stub and a wiped ~/.felsvpn. The controller runs its coroutines on one
 * dedicated thread, and every call is made on that same thread through on, as the UI would.
 * Results are awaited by polling controller fields with until, because the controller works
 * asynchronously. Browser steps (link and deletion confirmation) are simulated by posting to the
 * stub's pages with postForm.
 */
package com.renvovel.desktop

import com.renvovel.core.model.Profile
import com.renvovel.core.net.FelsApiException
import com.renvovel.desktop.paid.DesktopPaidClient
import com.renvovel.stubs.FelsApiStub
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** Waits for [cond], failing after [timeoutMs]. */
internal fun until(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    // Checks the condition before the deadline, so a condition that becomes true late still
    // passes. Polls every 50 ms and throws IllegalStateException("timed out") once the deadline
    // has passed.
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}

/**
 * Posts the form string as the raw body and returns only the status code. The caller URL-encodes
 * values itself, e.g. "email=me%40mail.test".
 */
internal fun postForm(url: String, form: String = "") = HttpClient.newHttpClient().send(
    HttpRequest.newBuilder(URI(url)).POST(HttpRequest.BodyPublishers.ofString(form)).build(),
    HttpResponse.BodyHandlers.ofString(),
).statusCode()

class PaidControllerTest {
    // Fields initialise top to bottom, and controller needs stub and scope, so it must stay last.
    private val stub = FelsApiStub().start()
    private val home = File(System.getProperty("user.home"), ".felsvpn").apply { deleteRecursively() }
    private val ui = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + ui)
    private val log = java.util.concurrent.CopyOnWriteArrayList<String>()
    // Stores the stub's address before the controller is constructed.
    private val controller = run {
        DesktopProfileStore.setApiUrl(stub.baseUrl)
        PaidController(scope) { log += it }
    }

    @AfterTest
    fun tearDown() {
        // Cancels the controller's coroutines before closing the thread they run on, then stops
        // the stub.
        scope.cancel()
        ui.close()
        stub.stop()
    }

    /** Runs [block] on the controller's own thread, as the UI would. */
    private fun on(block: PaidController.() -> Unit) = runBlocking(ui) { controller.block() }

    // A refresh that is still in flight leaves busy true, so waiting on it makes the following
    // assertions see finished state.
    private fun refreshed() {
        on { refresh() }
        until { !controller.busy }
    }

    // Works only after a sign-in has written device.id under the home folder. Access lasts
    // 86_400_000 ms, one day from now.
    private fun grant() = stub.grantAccess(File(home, "device.id").readText().trim(), System.currentTimeMillis() + 86_400_000)

    /** Links the device whose files are in [dir] to [email], as the confirm page does; its device id. */
    private fun linkTo(dir: File, email: String): String = runBlocking {
        dir.mkdirs()
        val c = DesktopPaidClient.create(stub.baseUrl, dir)
        val start = c.billing.linkStart()
        postForm("${start.browserUrl}/confirm", "email=$email")
        c.billing.linkStatus(start.code)
        c.identity.deviceId().also { c.close() }
    }

    @Test
    fun refreshShowsPaywallUntilGrantedWithEnabledCountriesSortedAndSelectionKept() {
        refreshed()
        assertEquals(PaidPhase.PAYWALL, controller.phase)
        // The stub's disabled US entry is left out. DE comes first and is selected by default.
        assertEquals(listOf("DE", "NL", "FI"), controller.countries.map { it.code })
        assertEquals("DE", controller.selected?.code)
        // Picks FI, then checks that the selection survives a refresh that changes the phase to
        // ACTIVE.
        on { selected = countries[2] }
        grant()
        refreshed()
        assertEquals(PaidPhase.ACTIVE, controller.phase)
        assertEquals("FI", controller.selected?.code)
    }

    @Test
    fun redeemSendsNothingBlankShowsRefusalsAndNormalizesTheCode() {
        // A blank code must not start a request, so busy is false straight away.
        on { redeem("   ") }
        assertFalse(controller.busy)
        on { redeem("nope") }
        until { !controller.busy }
        assertTrue(controller.error!!.startsWith("Код не сработал: "), controller.error)
        stub.addCode("GIFT-30", 30)
        // The code was added as "GIFT-30". Success therefore proves that the controller trims and
        // uppercases input before sending it.
        on { redeem(" gift-30 ") }
        until { controller.phase == PaidPhase.ACTIVE }
        assertTrue(controller.redeemOk!!.startsWith("Код применён — тариф продлён на 30 дн."), controller.redeemOk)
    }

    @Test
    fun deviceLinkConfirmedInTheBrowserEndsInTheNotice() {
        var opened: String? = null
        // The opener records the URL and returns true, standing in for the browser.
        on { startLink { opened = it; true } }
        until { controller.linkState == "waiting" }
        assertEquals(controller.linkUrl, opened)
        // "%40" is an encoded "@"; the stub decodes the form field.
        assertEquals(200, postForm("$opened/confirm", "email=me%40mail.test"))
        until { controller.linkState == "done" }
        assertEquals("Устройство привязано к me@mail.test", controller.redeemOk)
    }

    @Test
    fun connectShowsThePaywallUnpaidAndHandsOverTheProfileOnceGranted() {
        refreshed()
        var got: Pair<Profile, String>? = null
        // While unpaid, the connect callback must not fire. The error and paywall must appear, and
        // provisioning must end.
        on { connectPaid({ true }) { p, code -> got = p to code } }
        until { !controller.provisioning }
        assertEquals("Подписка неактивна — продлите её", controller.error)
        assertEquals(PaidPhase.PAYWALL, controller.phase)
        grant()
        on { connectPaid({ true }) { p, code -> got = p to code } }
        until { got != null }
        // No country was picked, so the default DE is provisioned, and its profile is also kept as
        // the session profile.
        assertEquals("DE", got!!.second)
        assertEquals("de-1", got!!.first.id)
        assertEquals("DE" to got!!.first, controller.sessionProfile)
        assertTrue("paid: DE provisioned, handing profile to the agent" in log)
    }

    @Test
    fun aConnectOvertakenByLogoutHandsNothingOverAndFreesTheButton() {
        refreshed()
        grant()
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Blocks the stub's connect answer until release. The hook runs before the stub takes its
        // lock, so the logout request is still answered while connect waits.
        stub.beforeAnswer = { if (it == "POST /v1/connect") { held.countDown(); release.await() } }
        var got: Profile? = null
        on { connectPaid({ true }) { p, _ -> got = p } }
        // The connect request is now known to be in flight, so logout really overtakes it.
        held.await()
        on { logout { } }
        release.countDown()
        until { controller.redeemOk == "Вы вышли из аккаунта" }
        until { !controller.busy }
        // Even though the connect answer arrives after logout, nothing may be handed over or kept,
        // and the button must be free again.
        assertNull(got)
        assertNull(controller.sessionProfile)
        assertFalse(controller.provisioning)
    }

    @Test
    fun accountInfoRevokeAndReferrerEndInTheirNotices() {
        val other = Files.createTempDirectory("other").toFile()
        // Two device folders are linked to one e-mail, giving the account two devices.
        linkTo(home, "team@mail.test")
        val otherId = linkTo(other, "team@mail.test")
        on { loadAccountInfo() }
        until { controller.devices.size == 2 && controller.appConfig != null && controller.referral != null }
        assertEquals(5, controller.deviceLimit)
        assertEquals("team@mail.test", controller.accountEmail)
        on { revokeDevice(otherId) }
        until { controller.redeemOk == "Устройство отвязано" && controller.devices.size == 1 }
        val friend = runBlocking {
            // The friend is a brand-new client in its own temp folder, so its referral code
            // belongs to a different account.
            DesktopPaidClient.create(stub.baseUrl, Files.createTempDirectory("friend").toFile()).billing.referralInfo().code
        }
        on { attachReferrer(" $friend ") }
        until { controller.refAttachedOk != null }
        // Spaces around the code are tolerated. Attaching credits nothing until the friend pays,
        // hence "0".
        assertEquals("Код подтверждён — начислено дней: 0.", controller.refAttachedOk)
    }

    @Test
    fun logoutStopsTheTunnelAndWipesTheAccountData() {
        linkTo(home, "me@mail.test")
        on { loadAccountInfo() }
        until { controller.accountEmail != null }
        var stopped = false
        // The lambda stands for stopping the tunnel. Logout must call it and then clear the e-mail
        // and device list.
        on { logout { stopped = true } }
        until { controller.redeemOk == "Вы вышли из аккаунта" }
        assertTrue(stopped)
        assertNull(controller.accountEmail)
        assertTrue(controller.devices.isEmpty())
    }

    @Test
    fun confirmedDeletionStopsTheTunnelAndWipesTheAccountData() {
        // Waiting for referral only ensures that a signed-in account exists before deletion
        // starts.
        on { loadAccountInfo() }
        until { controller.referral != null }
        var opened: String? = null
        var stopped = false
        on { startAccountDelete({ opened = it; true }, { stopped = true }) }
        until { controller.deleteState == "waiting" }
        // An empty form is enough, since the deletion page takes no fields.
        assertEquals(200, postForm("$opened/confirm"))
        until { controller.redeemOk == "Аккаунт удалён" }
        assertTrue(stopped)
        assertNull(controller.referral)
        // After completion, deleteState returns to idle so another deletion can be started.
        assertEquals("idle", controller.deleteState)
    }

    @Test
    fun errTextNamesEachKindOfFailure() {
        // Builds API failures with a chosen status and body. The 401 text depends on the body's
        // error code, and other errors are matched by message, as with the timeout.
        fun api(status: Int, body: String = "") = controller.errText(FelsApiException(status, body))
        assertEquals(
            "Это устройство отвязано от аккаунта. Нажмите «Добавить устройство» и подтвердите вход в кабинете",
            api(401, """{"error":"device_revoked"}"""),
        )
        assertEquals("Сервер не нашёл нужный адрес — вероятно, приложение устарело", api(404))
        assertEquals("Сервер занят — попробуйте через минуту", api(429))
        assertEquals("На сервере сбой — мы уже видим это в логах, попробуйте позже", api(503))
        assertEquals(
            "Сервер не ответил вовремя — проверьте связь и попробуйте ещё раз",
            controller.errText(Exception("Request timeout has expired")),
        )
    }
}
