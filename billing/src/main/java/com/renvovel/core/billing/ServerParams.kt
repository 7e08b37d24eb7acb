package com.renvovel.core.billing

import com.renvovel.core.model.Profile
import com.renvovel.core.model.ServerHop
import kotlinx.serialization.Serializable

/** A server's side of the tunnel, as the API hands it out once the client's key is registered. */
@Serializable
data class ServerParams(
    val serverId: String,
    val countryCode: String,
    val dns: String,
    val host: String,
    val port: Int,
    val serverPublicKey: String,
    val address: String,
    val mtu: Int = 1280,
    val jc: Int = 0,
    val jmin: Int = 0,
    val jmax: Int = 0,
    val s1: Int = 0,
    val s2: Int = 0,
    val h1: Long = 1,
    val h2: Long = 2,
    val h3: Long = 3,
    val h4: Long = 4,
) {
    /**
     * All arguments are positional, so their order must follow AmneziaWg's constructor; swapping
     * two Int fields such as s1 and s2 would still compile.
     */
    fun toHop(tag: String, clientPrivateKey: String): ServerHop.AmneziaWg = ServerHop.AmneziaWg(
        tag, host, port, serverPublicKey, clientPrivateKey, address, mtu, jc, jmin, jmax, s1, s2, h1, h2, h3, h4,
    )
}

interface ProfileAssembler {
    fun assemble(access: AccessDecision, server: ServerParams, clientPrivateKey: String, name: String): Profile?
}
