package com.renvovel.desktop

import com.renvovel.core.net.felsJson
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A URL that answers 204; `-Dfreeflow.probeUrl` points it elsewhere. */
val PROBE_URL: String = System.getProperty("freeflow.probeUrl") ?: "https://connectivitycheck.gstatic.com/generate_204"

/** A URL that answers with the caller's address; `-Dfreeflow.ipUrl` points it elsewhere. */
val IP_URL: String = System.getProperty("freeflow.ipUrl") ?: "https://api.ipify.org"

/** Direct in TUN mode (the tunnel takes all traffic), else through the core's SOCKS port. */
private fun open(url: String, tun: Boolean, socksPort: Int): HttpURLConnection {
    val proxy = if (tun) Proxy.NO_PROXY else Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
    return (URL(url).openConnection(proxy) as HttpURLConnection).apply { connectTimeout = 5_000; readTimeout = 5_000 }
}

/** Bytes the core carried (down, up), from clash_api `/connections`; zeros when it can't be read. */
fun clashTotals(clashPort: Int): Pair<Long, Long> = runCatching {
    val conn = open("http://127.0.0.1:$clashPort/connections", true, 0)
    conn.setRequestProperty("Authorization", "Bearer felsvpn-local")
    val o = felsJson.parseToJsonElement(conn.inputStream.bufferedReader().use { it.readText() }).jsonObject
    o["downloadTotal"]!!.jsonPrimitive.content.toLong() to o["uploadTotal"]!!.jsonPrimitive.content.toLong()
}.getOrDefault(0L to 0L)

/** Milliseconds for one probe request through the tunnel, or -1 on failure. */
fun measureLatencyMs(fullTunnel: Boolean, socksPort: Int): Long = runCatching {
    val started = System.nanoTime()
    val conn = open(PROBE_URL, fullTunnel, socksPort)
    check(conn.responseCode in 200..299)
    (System.nanoTime() - started) / 1_000_000
}.getOrDefault(-1L)

fun probeAlive(tun: Boolean, socksPort: Int): Boolean = measureLatencyMs(tun, socksPort) >= 0

/** The address the world sees us at, through the tunnel. */
fun exitIp(tun: Boolean, socksPort: Int): String? = runCatching {
    open(IP_URL, tun, socksPort).inputStream.bufferedReader().use { it.readText() }.trim().takeIf { it.isNotEmpty() }
}.getOrNull()
