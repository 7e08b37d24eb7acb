/*
 * Asks the client's billing service to revoke the device with the given id.
 */
package com.renvovel.desktop

import com.renvovel.core.billing.RevokeDeviceResponse
import com.renvovel.desktop.paid.DesktopPaidClient

internal suspend fun revokeDeviceRequest(
    c: DesktopPaidClient,
    deviceId: String,
): RevokeDeviceResponse = c.billing.revokeDevice(deviceId)
