package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** Device-link status; [token], [email] and the failure [reason] are optional. */
@Serializable
data class LinkStatusResponse(
    val state: String,
    val token: String? = null,
    val email: String? = null,
    val reason: String? = null,
)
