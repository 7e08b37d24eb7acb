package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** The server's answer to "may this account connect": the subscription, its end and the server assigned. */
@Serializable
data class AccessDecision(
    val active: Boolean = false,
    val expiresAtEpochMs: Long? = null,
    val serverId: String? = null,
)

/** Access is allowed only while the subscription is active and its term has not run out. */
val AccessDecision.allowed: Boolean
    get() = active && (expiresAtEpochMs ?: 0L) > System.currentTimeMillis()
