package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** A device-link code and the page where the user confirms it. */
@Serializable
data class LinkStartResponse(
    val code: String,
    val browserUrl: String,
    val expiresAtEpochMs: Long,
)

/** The page where the user confirms the account's deletion. */
@Serializable
data class AccountDeleteStartResponse(
    val browserUrl: String,
    val expiresAtEpochMs: Long,
)
