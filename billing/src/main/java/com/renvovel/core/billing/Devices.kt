package com.renvovel.core.billing

import kotlinx.serialization.Serializable

/** A device linked to the account; [current] marks the one asking. */
@Serializable
data class DeviceKeyDto(
    val id: String,
    val platform: String,
    val linkedAtEpochMs: Long,
    val current: Boolean = false,
)

@Serializable
data class DevicesResponse(
    val devices: List<DeviceKeyDto>,
    val limit: Int,
    val email: String? = null,
)

@Serializable
data class RevokeDeviceResponse(
    val ok: Boolean,
    val reason: String? = null,
)
