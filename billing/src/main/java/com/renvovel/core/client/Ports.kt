package com.renvovel.core.client

import com.renvovel.core.billing.EntitlementCache

/** The device's own key: a stable id, an Ed25519 public key and signatures made with it. */
interface DeviceIdentity {
    fun deviceId(): String
    fun publicKeyBase64(): String
    fun sign(message: ByteArray): String
}

/** Where the bearer token the API gave this device is kept. */
interface TokenStore {
    fun token(): String?
    fun save(token: String)
    fun clear()
}

/** Where the last access decision is kept for when the server can't be reached. */
interface EntitlementStore {
    fun load(): EntitlementCache?
    fun save(cache: EntitlementCache)
    fun clear()
}

data class WgKeyPair(val privateKeyBase64: String, val publicKeyBase64: String)

/** Makes WireGuard (X25519) key pairs. */
interface WgKeyGen {
    fun generate(): WgKeyPair
}

fun interface Clock {
    fun nowMs(): Long
}
