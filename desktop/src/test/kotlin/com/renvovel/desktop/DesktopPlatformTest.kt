/*
 * Exercises the desktop platform glue end to end. A real engine carries traffic through its SOCKS
 * port while an API stub answers the probes. The system proxy and kill switch are checked through
 * the same reg and netsh commands the app runs, read back with query commands. The update check is
 * served a manifest by a throwaway HTTP server. Smaller tests cover version comparison and the
 * settings store. Several tests change process-wide state (system properties, the settings store,
 * proxy and firewall state), and each restores or resets what it relies on.
 */
package com.renvovel.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.renvovel.core.model.Profile
import com.renvovel.core.model.ServerHop
import com.renvovel.stubs.FelsApiStub
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * One AmneziaWG hop shared by the engine and kill-switch tests. The profile's id and country match
 * the stub's DE server.
 */
private val hop = ServerHop.AmneziaWg("awg-DE", "127.0.0.1", 51820, "spk", "cpk", "10.66.0.2/32", 1280, 4, 40, 70, 15, 35, 1, 2, 3, 4)
private val profile = Profile("de-1", "DE", listOf(hop), "10.66.0.1")

class DesktopPlatformTest {
    private val settings = """HKCU\Software\Microsoft\Windows\CurrentVersion\Internet Settings"""

    // Takes the last whitespace-separated token of the query output, i.e. the value column. For
    // example, a line "ProxyEnable REG_DWORD 1" yields "1".
    private fun reg(name: String) = runCommand("reg", "query", settings, "/v", name).second.trim().split(Regex("\\s+")).last()

    @Test
    fun engineCarriesTrafficThroughItsSocksPortUntilStopped() {
        // Started on a fixed port rather than 0.
        val api = FelsApiStub(18787).start()
        val log = java.util.concurrent.CopyOnWriteArrayList<String>()
        val engine = SingBoxEngine { log += it }
        try {
            engine.start(profile, fullTunnel = false, ruDirect = true)
            assertTrue(engine.running, log.joinToString("\n"))
            // Polls for up to 30 s because the engine may accept connections before traffic
            // actually flows. The exact exit address is only asserted once any answer arrives.
            until(30_000) { exitIp(false, engine.socksPort) != null }
            assertEquals("127.0.0.1", exitIp(false, engine.socksPort))
            assertTrue(measureLatencyMs(false, engine.socksPort) >= 0)
            assertTrue(runBlocking { engineAlive(engine, mutableStateOf(false)) })
            // Traffic has already passed through the engine, so both the download and upload
            // totals from the clash API must be positive.
            val (down, up) = clashTotals(engine.clashPort)
            assertTrue(down > 0 && up > 0, "$down/$up")
            // A plain request to the clash port, with no proxy and no credentials, must be refused
            // with 401.
            val direct = URL("http://127.0.0.1:${engine.clashPort}/connections").openConnection(Proxy.NO_PROXY)
            assertEquals(401, (direct as java.net.HttpURLConnection).responseCode)
        } finally {
            engine.requestStop()
            api.stop()
        }
        // These checks run after requestStop and the stub shutdown. A stopped engine must report
        // not running, and a latency probe through its old port must return -1.
        assertFalse(engine.running)
        assertEquals(-1, measureLatencyMs(false, engine.socksPort))
    }

    @Test
    fun systemProxyAndKillSwitchGoThroughTheWindowsCommands() {
        // Clears the directory named by FELSVPN_STUB_STATE, so reg and netsh start from an empty
        // state.
        java.io.File(System.getenv("FELSVPN_STUB_STATE")).deleteRecursively()
        val log = mutableStateListOf<String>()
        setSystemProxy(10808) { log += it }
        assertEquals("socks=127.0.0.1:10808", reg("ProxyServer"))
        assertEquals("1", reg("ProxyEnable"))
        clearSystemProxy()
        assertEquals("0", reg("ProxyEnable"))

        // With the kill-switch flag false, no FELSVPN-KS rule may exist, which the show command
        // signals with exit code 1.
        applyKillSwitchIfNeeded(log, mutableStateOf(false), profile, tun = false, ru = false)
        assertEquals(1, runCommand("netsh", "advfirewall", "firewall", "show", "rule", "name=FELSVPN-KS").first)
        applyKillSwitchIfNeeded(log, mutableStateOf(true), profile, tun = true, ru = false)
        // Keeps the last space-separated token of each output line. Full tunnel yields three
        // rules: loopback, loopback plus the local subnet, and the engine executable.
        val rules = runCommand("netsh", "advfirewall", "firewall", "show", "rule", "name=FELSVPN-KS").second.lines().map { it.substringAfterLast(' ') }
        assertEquals(listOf("remoteip=127.0.0.1", "remoteip=127.0.0.1,LocalSubnet", "program=$SINGBOX_EXE"), rules)
        assertTrue("blockoutbound" in runCommand("netsh", "advfirewall", "show", "allprofiles").second)

        val removal = mutableListOf<String>()
        // Called twice to show that removal is idempotent. The second call reports that nothing
        // was enabled instead of failing.
        killSwitchRemove(true) { removal += it }
        killSwitchRemove(true) { removal += it }
        assertEquals(listOf("kill switch снят", "kill switch не был включён"), removal)
        assertTrue("allowoutbound" in runCommand("netsh", "advfirewall", "show", "allprofiles").second)
    }

    @Test
    fun updateIsOfferedOnlyWhenNewerAndNotSkipped() = runBlocking {
        val manifest = """{"platforms":{"windows":{"version":"1.2.0","latestUrl":"http://dl.test/app.msi","sizeBytes":5500000}}}"""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A length of 0 in sendResponseHeaders tells the JDK server to stream the body
            // chunked, so its exact size need not be known.
            createContext("/manifest.json") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write(manifest.toByteArray()) } }
            start()
        }
        // Port 0 let the OS choose a free port, which is read back here.
        val url = "http://127.0.0.1:${server.address.port}/manifest.json"
        try {
            DesktopProfileStore.setSkippedVersion("")
            // The current app version comes from this system property. It is cleared in finally so
            // other tests see no override.
            System.setProperty("freeflow.version", "1.1.9")
            // 1.1.9 < 1.2.0, so an update is offered with the manifest's size and URL. An equal
            // version, or a version marked as skipped, gives null.
            assertEquals(DesktopUpdate.Available("1.2.0", 5_500_000, "http://dl.test/app.msi"), DesktopUpdate.check(url))
            System.setProperty("freeflow.version", "1.2.0")
            assertNull(DesktopUpdate.check(url))
            System.setProperty("freeflow.version", "1.1.9")
            DesktopProfileStore.setSkippedVersion("1.2.0")
            assertNull(DesktopUpdate.check(url))
        } finally {
            System.clearProperty("freeflow.version")
            server.stop(0)
        }
    }

    @Test
    fun isNewerVersionComparesComponentsAsNumbers() {
        assertTrue(isNewerVersion("1.0.10", "1.0.9"))
        // A missing trailing component counts as equal, so "1.0" is not newer than "1.0.0". In the
        // next case, "2.0-beta" still wins on its first component.
        assertFalse(isNewerVersion("1.0", "1.0.0"))
        assertTrue(isNewerVersion("2.0-beta", "1.9.9"))
        assertFalse(isNewerVersion("1.9.9", "2.0"))
    }

    @Test
    fun profileStoreKeepsEachSettingAcrossReads() {
        // Inputs are padded with spaces on purpose. Every read must come back trimmed, the key is
        // taken from its "PrivateKey =" line, and a bare address gains "/32".
        DesktopProfileStore.save(" PrivateKey = abc+/= \n", " 10.0.0.2 ")
        DesktopProfileStore.setRuDirect(false)
        DesktopProfileStore.setKillSwitch(true)
        DesktopProfileStore.setSavedProxy(" NL ")
        DesktopProfileStore.setApiUrl(" http://127.0.0.1:1/ ")
        assertEquals("abc+/=", DesktopProfileStore.privateKey())
        assertEquals("10.0.0.2/32", DesktopProfileStore.address())
        assertFalse(DesktopProfileStore.ruDirect())
        assertTrue(DesktopProfileStore.killSwitch())
        assertEquals("NL", DesktopProfileStore.savedProxy())
        assertEquals("http://127.0.0.1:1/", DesktopProfileStore.apiUrl())
    }
}
