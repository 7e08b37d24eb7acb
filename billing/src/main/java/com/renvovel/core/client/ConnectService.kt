/*
 * Turns a country choice into a Profile. provision refuses unless access is allowed, makes a new
 * WireGuard key pair, registers its public key with a device signature and assembles the returned
 * server parameters. [fetchProfile] checks access first and names the profile by country, while
 * [connect] reuses a caller's decision with its serverId and a given name.
 */
package com.renvovel.core.client

import com.renvovel.core.billing.AccessDecision
import com.renvovel.core.billing.DefaultProfileAssembler
import com.renvovel.core.billing.allowed
import com.renvovel.core.model.Profile
import com.renvovel.core.net.FelsApiException
import com.renvovel.core.net.KtorFelsApi
import com.renvovel.core.net.felsJson
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Prepares a tunnel: a fresh WireGuard key pair per connection, its public key registered (and
 * signed by the device) for the country's server, and the Profile assembled from the answer.
 */
class ConnectService(
    private val api: KtorFelsApi,
    private val auth: AuthManager,
    private val wgKeyGen: WgKeyGen,
    private val identity: DeviceIdentity,
    private val origin: String,
) {
    sealed class Result {
        data class Ready(val profile: Profile) : Result()
        data class Denied(val reason: String) : Result()
        data class Failed(val reason: String) : Result()
    }

    suspend fun checkAccess(): AccessDecision = api.access(auth.token())

    /** Checks access afresh, then provisions [serverId] in [countryCode]. */
    suspend fun fetchProfile(countryCode: String, serverId: String?): Result =
        provision(countryCode, serverId, countryCode, checkAccess())

    suspend fun connect(countryCode: String, name: String, access: AccessDecision): Result =
        provision(countryCode, access.serverId, name, access)

    private suspend fun provision(countryCode: String, serverId: String?, name: String, access: AccessDecision): Result {
        if (!access.allowed) return Result.Denied("subscription_inactive")
        val keys = wgKeyGen.generate()
        // The "felsvpn-key" prefix and the field order are part of the signed bytes, so changing
        // either changes every signature this device sends.
        val message = keyMessage(origin, identity.deviceId(), countryCode, keys.publicKeyBase64)
        val server = try {
            api.registerKey(auth.token(), countryCode, serverId, keys.publicKeyBase64, identity.sign(message.toByteArray()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: FelsApiException) {
            // Takes the "error" field of the JSON body; if the body is not JSON or lacks that
            // field, it falls back to http_<status>, so a bare 503 gives "http_503".
            val reason = runCatching { felsJson.parseToJsonElement(e.bodyText).jsonObject["error"]!!.jsonPrimitive.content }
                .getOrDefault("http_${e.status}")
            // A 4xx answer is the server refusing this request and becomes Denied; a 503 becomes
            // Failed.
            return if (e.status in 400..499) Result.Denied(reason) else Result.Failed(reason)
        } catch (e: Exception) {
            // Any other exception, such as a timeout or a 2xx body that fails to decode, is
            // reported as "network".
            return Result.Failed("network")
        }
        // A null profile means the assembler refused the decision, for example because it expired
        // after the check, and is reported like an inactive subscription.
        val profile = DefaultProfileAssembler.assemble(access, server, keys.privateKeyBase64, name)
            ?: return Result.Denied("subscription_inactive")
        return Result.Ready(profile)
    }

    companion object {
        fun keyMessage(origin: String, deviceId: String, countryCode: String, publicKey: String) =
            "felsvpn-key|$origin|$deviceId|$countryCode|$publicKey"
    }
}
