package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** Server-published support contact and legal links. */
@Serializable
data class AppConfigResponse(
    val supportEmail: String? = null,
    val helpUrl: String? = null,
    val termsUrl: String? = null,
    val privacyUrl: String? = null,
)
