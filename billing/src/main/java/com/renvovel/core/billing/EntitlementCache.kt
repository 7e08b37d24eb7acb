package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** The last access decision and when it was fetched. */
@Serializable
data class EntitlementCache(
    val decision: AccessDecision,
    val fetchedAtEpochMs: Long,
)
