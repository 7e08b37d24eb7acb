package com.renvovel.core.model

/** One hop of a [Profile]. */
sealed class ServerHop {
    abstract val tag: String

    /** A WireGuard hop with AmneziaWG's junk packets and header values. */
    data class AmneziaWg(
        override val tag: String,
        val host: String,
        val port: Int,
        val serverPublicKey: String,
        val clientPrivateKey: String,
        val address: String,
        val mtu: Int,
        val jc: Int,
        val jmin: Int,
        val jmax: Int,
        val s1: Int,
        val s2: Int,
        val h1: Long,
        val h2: Long,
        val h3: Long,
        val h4: Long,
    ) : ServerHop()
}
