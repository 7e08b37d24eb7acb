package com.renvovel.core.client

import com.renvovel.core.net.KtorFelsApi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Gives the bearer token for API calls. With none stored, signs in with the device identity:
 * the signature covers [origin], so it is good for this server only, and a timestamp.
 */
class AuthManager(
    private val api: KtorFelsApi,
    private val identity: DeviceIdentity,
    private val tokenStore: TokenStore,
    private val platform: String,
    private val origin: String,
) {
    private val signingIn = Mutex()

    suspend fun token(): String = signingIn.withLock {
        tokenStore.token() ?: signIn().also(tokenStore::save)
    }

    fun storedToken(): String? = tokenStore.token()

    fun save(token: String) = tokenStore.save(token)

    fun clear() = tokenStore.clear()

    private suspend fun signIn(): String {
        val now = System.currentTimeMillis()
        val id = identity.deviceId()
        val pub = identity.publicKeyBase64()
        val signature = identity.sign(signInMessage(origin, id, pub, platform, now).toByteArray())
        return api.signIn(id, pub, platform, now, signature)
    }

    companion object {
        fun signInMessage(origin: String, deviceId: String, publicKey: String, platform: String, timestampMs: Long) =
            "felsvpn-auth|$origin|$deviceId|$publicKey|$platform|$timestampMs"
    }
}
