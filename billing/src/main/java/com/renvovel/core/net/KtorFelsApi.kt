/*
 * Wraps each API endpoint as a suspend function that fills in the path, the bearer token and the
 * JSON body, then hands off to call. call sends the request to base plus path and reads the body
 * as text. It throws FelsApiException with the status and text on a non-2xx answer, and otherwise
 * decodes the text into the declared type with felsJson. Calls that need only one field decode a
 * JsonObject and pick that field out.
 */
package com.renvovel.core.net

import com.renvovel.core.billing.AccessDecision
import com.renvovel.core.billing.AccountDeleteStartResponse
import com.renvovel.core.billing.AppConfigResponse
import com.renvovel.core.billing.AttachReferrerResponse
import com.renvovel.core.billing.Country
import com.renvovel.core.billing.DevicesResponse
import com.renvovel.core.billing.LinkStartResponse
import com.renvovel.core.billing.LinkStatusResponse
import com.renvovel.core.billing.RedeemResponse
import com.renvovel.core.billing.ReferralInfoResponse
import com.renvovel.core.billing.RevokeDeviceResponse
import com.renvovel.core.billing.ServerParams
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The vendor's REST API, one call per endpoint. A non-2xx answer throws [FelsApiException]. */
class KtorFelsApi(private val http: HttpClient, baseUrl: String) {
    /**
     * Trailing slashes are dropped because every path starts with "/"; a base ending in "/api/"
     * becomes "/api" before "/v1/access" is appended.
     */
    private val base = baseUrl.trim().trimEnd('/')

    suspend fun countries(): List<Country> = call(HttpMethod.Get, "/v1/countries", null)

    /**
     * Returns only the token field; a 2xx body without it throws NullPointerException.
     */
    suspend fun signIn(deviceId: String, publicKey: String, platform: String, timestampMs: Long, signature: String): String =
        call<JsonObject>(HttpMethod.Post, "/v1/auth/device", null, buildJsonObject {
            put("deviceId", deviceId); put("publicKey", publicKey); put("platform", platform)
            put("timestampMs", timestampMs); put("signature", signature)
        })["token"]!!.jsonPrimitive.content

    suspend fun access(token: String): AccessDecision = call(HttpMethod.Get, "/v1/access", token)

    suspend fun registerKey(token: String, countryCode: String, serverId: String?, publicKey: String, signature: String): ServerParams =
        call(HttpMethod.Post, "/v1/connect", token, buildJsonObject {
            // A null serverId is sent as an explicit JSON null rather than left out.
            put("countryCode", countryCode); put("serverId", serverId); put("publicKey", publicKey); put("signature", signature)
        })

    suspend fun redeem(token: String, code: String): RedeemResponse =
        call(HttpMethod.Post, "/v1/redeem", token, buildJsonObject { put("code", code) })

    suspend fun linkStart(token: String): LinkStartResponse = call(HttpMethod.Post, "/v1/link/start", token)

    /**
     * The code is URL-encoded because it goes into the query string.
     */
    suspend fun linkStatus(token: String, code: String): LinkStatusResponse =
        call(HttpMethod.Get, "/v1/link/status?code=${code.encodeURLParameter()}", token)

    suspend fun devices(token: String): DevicesResponse = call(HttpMethod.Get, "/v1/devices", token)

    suspend fun revokeDevice(token: String, deviceId: String): RevokeDeviceResponse =
        call(HttpMethod.Post, "/v1/devices/revoke", token, buildJsonObject { put("deviceId", deviceId) })

    suspend fun referralInfo(token: String): ReferralInfoResponse = call(HttpMethod.Get, "/v1/referral", token)

    suspend fun attachReferrer(token: String, code: String): AttachReferrerResponse =
        call(HttpMethod.Post, "/v1/referral/attach", token, buildJsonObject { put("code", code) })

    suspend fun appConfig(): AppConfigResponse = call(HttpMethod.Get, "/v1/app-config", null)

    /**
     * Returns true only when ok's content reads "true", which matches both a JSON true and the
     * string "true"; a missing ok gives false.
     */
    suspend fun logout(token: String): Boolean =
        call<JsonObject>(HttpMethod.Post, "/v1/logout", token)["ok"]?.jsonPrimitive?.content == "true"

    suspend fun accountDeleteStart(token: String): AccountDeleteStartResponse =
        call(HttpMethod.Post, "/v1/account/delete/start", token)

    /**
     * The state string is returned as it is; a body without state throws NullPointerException.
     */
    suspend fun accountDeleteStatus(token: String): String =
        call<JsonObject>(HttpMethod.Get, "/v1/account/delete/status", token)["state"]!!.jsonPrimitive.content

    /**
     * Inline and reified so the target type reaches decodeFromString. Without a token no
     * Authorization header is sent, and without a body none is set.
     */
    private suspend inline fun <reified T> call(method: HttpMethod, path: String, token: String?, body: JsonObject? = null): T {
        val resp = http.request(base + path) {
            this.method = method
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            if (body != null) setBody(TextContent(body.toString(), ContentType.Application.Json))
        }
        // The body is read before the status check so the error text can go into the exception.
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) throw FelsApiException(resp.status.value, text)
        return felsJson.decodeFromString(text)
    }
}
