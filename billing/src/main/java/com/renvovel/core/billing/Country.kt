package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** A country the service offers; disabled ones are hidden by the client. */
@Serializable
data class Country(
    val code: String,
    val nameRu: String,
    val enabled: Boolean = true,
    val sortOrder: Int = 0,
)
