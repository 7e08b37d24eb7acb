package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** The user's own referral code, to hand to friends. */
@Serializable
data class ReferralInfoResponse(
    val code: String,
)

@Serializable
data class AttachReferrerResponse(
    val ok: Boolean,
    val reason: String? = null,
    val credited: Int = 0,
)
