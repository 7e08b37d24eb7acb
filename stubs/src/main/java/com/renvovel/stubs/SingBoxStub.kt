// STAND-IN: this file stands in for the sing-box core executable (`sing-box run -c <config>`),
// which can't be had here; `stubs/sing-box/sing-box` starts it. It reads the config the app wrote,
// serves its SOCKS inbound as a real SOCKS5 proxy (CONNECT, no auth; it goes out directly, as no
// WireGuard server is reachable), and clash_api `/connections` with the bytes it carried (bearer
// secret checked). A TUN inbound is logged and not carried. It runs until it is stopped.
package com.renvovel.stubs

import com.renvovel.core.net.felsJson
import com.sun.net.httpserver.HttpServer
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val down = AtomicLong()
private val up = AtomicLong()

fun main(args: Array<String>) {
    require(args.size == 3 && args[0] == "run" && args[1] == "-c") { "usage: sing-box run -c <config>" }
    val config = felsJson.parseToJsonElement(File(args[2]).readText()).jsonObject
    val clash = config["experimental"]!!.jsonObject["clash_api"]!!.jsonObject
    val controller = clash["external_controller"]!!.jsonPrimitive.content
    val secret = clash["secret"]?.jsonPrimitive?.content.orEmpty()
    val api = HttpServer.create(InetSocketAddress(controller.substringBeforeLast(':'), controller.substringAfterLast(':').toInt()), 0)
    api.createContext("/connections") { ex ->
        val ok = ex.requestHeaders.getFirst("Authorization") == "Bearer $secret"
        val body = (if (ok) """{"downloadTotal":${down.get()},"uploadTotal":${up.get()},"connections":[]}""" else """{"message":"Unauthorized"}""").toByteArray()
        ex.sendResponseHeaders(if (ok) 200 else 401, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
    api.start()
    println("clash_api on $controller")
    for (inbound in config["inbounds"]!!.jsonArray.map { it.jsonObject }) {
        when (inbound["type"]!!.jsonPrimitive.content) {
            "socks" -> {
                val port = inbound["listen_port"]!!.jsonPrimitive.content.toInt()
                val listener = ServerSocket(port, 50, InetAddress.getByName(inbound["listen"]!!.jsonPrimitive.content))
                println("inbound/socks[${inbound["tag"]?.jsonPrimitive?.content}]: tcp server started at 127.0.0.1:$port")
                thread { while (true) listener.accept().let { s -> thread(isDaemon = true) { runCatching { socks(s) }; s.close() } } }
            }
            else -> println("inbound/${inbound["type"]!!.jsonPrimitive.content}: not carried by this stand-in")
        }
    }
    println("sing-box started")
}

/** One SOCKS5 CONNECT: greeting, request, then bytes both ways until either side closes. */
private fun socks(client: Socket) {
    val input = DataInputStream(client.getInputStream())
    val output = client.getOutputStream()
    check(input.readUnsignedByte() == 5)
    input.readNBytes(input.readUnsignedByte())
    output.write(byteArrayOf(5, 0))
    val (version, command) = input.readUnsignedByte() to input.readUnsignedByte()
    input.readUnsignedByte()
    val host = when (input.readUnsignedByte()) {
        1 -> InetAddress.getByAddress(input.readNBytes(4)).hostAddress
        3 -> String(input.readNBytes(input.readUnsignedByte()))
        4 -> InetAddress.getByAddress(input.readNBytes(16)).hostAddress
        else -> error("bad address type")
    }
    val port = input.readUnsignedShort()
    val remote = if (version == 5 && command == 1) runCatching { Socket(host, port) }.getOrNull() else null
    output.write(byteArrayOf(5, if (remote == null) 5 else 0, 0, 1, 0, 0, 0, 0, 0, 0))
    if (remote == null) return
    remote.use {
        println("outbound/direct: connection to $host:$port")
        val back = thread(isDaemon = true) { pump(remote.getInputStream(), output, down); client.shutdownOutput() }
        pump(input, remote.getOutputStream(), up)
        remote.shutdownOutput()
        back.join()
    }
}

private fun pump(from: InputStream, to: OutputStream, counter: AtomicLong) = runCatching {
    val buf = ByteArray(16 * 1024)
    while (true) {
        val n = from.read(buf)
        if (n < 0) break
        to.write(buf, 0, n)
        to.flush()
        counter.addAndGet(n.toLong())
    }
}
