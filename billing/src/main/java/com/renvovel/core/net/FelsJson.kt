package com.renvovel.core.net

import kotlinx.serialization.json.Json

/** The JSON the API speaks; fields this client does not know are skipped. */
val felsJson = Json { ignoreUnknownKeys = true }

/** A non-2xx answer of the API: its status and the body as sent (`{"error":"<reason>"}`). */
class FelsApiException(val status: Int, val bodyText: String) : Exception("HTTP $status: $bodyText")

object ServerOrigin {
    /** `scheme://host[:port]` of [baseUrl], lower case, without path or trailing slash. */
    fun canonical(baseUrl: String): String {
        val u = java.net.URI(baseUrl.trim())
        val port = if (u.port >= 0) ":${u.port}" else ""
        return "${u.scheme}://${u.host}$port".lowercase()
    }
}
