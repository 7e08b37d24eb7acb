package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** Result of an access code: a subscription until [expiresAtEpochMs] or [addedDays] more days. */
@Serializable
data class RedeemResponse(
    val ok: Boolean,
    val applied: Boolean? = null,
    val reason: String? = null,
    val kind: String? = null,
    val expiresAtEpochMs: Long? = null,
    val addedDays: Int = 0,
    val remainingDays: Int = 0,
    val integrationNextStepUrl: String? = null,
)
