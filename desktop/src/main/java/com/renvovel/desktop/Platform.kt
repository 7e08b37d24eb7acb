package com.renvovel.desktop

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Hashtable
import javax.naming.directory.InitialDirContext

val IS_MAC: Boolean = System.getProperty("os.name").orEmpty().startsWith("Mac", ignoreCase = true)

val CORE_NAME: String = if (System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)) "sing-box.exe" else "sing-box"

/** The core's folder inside the app's resources (set by the packaged app, or by hand for a run). */
val SINGBOX_DIR: File = File(System.getProperty("compose.application.resources.dir") ?: "resources", "sing-box").canonicalFile

val SINGBOX_EXE: String = File(SINGBOX_DIR, CORE_NAME).path

/** The RU rule set, shipped beside the core. */
val GEOIP_RU_PATH: String = File(SINGBOX_DIR, "geoip-ru.srs").path

val TMP_DIR: String = System.getProperty("java.io.tmpdir")

/** The engine that last started the core; cleared when it stops. */
@Volatile var activeEngine: SingBoxEngine? = null

/** [preferred] when it is free on 127.0.0.1, else any free port. */
fun pickFreePort(preferred: Int): Int = runCatching {
    ServerSocket().use { it.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), preferred)); preferred }
}.getOrElse { ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort } }

/** The system's DNS servers, as the JDK's DNS provider reads them from the OS. */
fun underlyingDnsServers(): List<String> = runCatching {
    val env = Hashtable<String, String>().apply { put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory") }
    InitialDirContext(env).environment["java.naming.provider.url"].toString()
        .split(' ').map { it.removePrefix("dns://").substringBefore('/') }.filter { it.isNotBlank() }
}.getOrDefault(emptyList())

fun browseUrl(url: String): Boolean = runCatching {
    Desktop.getDesktop().browse(URI(url))
    true
}.getOrDefault(false)

fun copyToClipboard(text: String) {
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
}

/** The subscription's end as the user reads it: day.month.year. */
fun formatLicenseSubscriptionEnd(epochMs: Long): String = SimpleDateFormat("dd.MM.yyyy").format(Date(epochMs))

@Composable
fun connectionTabText() = Text("Подключение")

@Composable
fun accountTabText() = Text("Аккаунт")

/** Changes when the machine's network does: the interfaces that are up and their addresses. */
fun networkSignature(): String = NetworkInterface.networkInterfaces().toList()
    .filter { it.isUp && !it.isLoopback }
    .map { nif -> nif.name + "=" + nif.inetAddresses.toList().map { it.hostAddress }.sorted().joinToString(",") }
    .sorted().joinToString(";")

/** Runs a command; its exit code and output, or -1 when it can't be started. */
internal fun runCommand(vararg cmd: String): Pair<Int, String> = runCatching {
    val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
    val out = p.inputStream.bufferedReader().readText()
    p.waitFor() to out.trim()
}.getOrElse { -1 to (it.message ?: "") }
