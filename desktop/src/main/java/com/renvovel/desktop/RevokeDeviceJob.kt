package com.renvovel.desktop

import com.renvovel.desktop.paid.DesktopPaidClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fires the revoke request and applies the result. The caller passes [myEpoch], which
 * must still match [PaidController.epoch] before the result of this call is applied;
 * the check is repeated in the error and finally paths so a stale result never
 * overwrites newer state.
 */
internal suspend fun revokeDeviceJob(
    myEpoch: Int,
    controller: PaidController,
    client: DesktopPaidClient,
    deviceId: String,
) {
    try {
        val r = withContext(Dispatchers.IO) { revokeDeviceRequest(client, deviceId) }
        // Checked only after the request returns, so a result that arrives late is dropped rather
        // than shown over newer state.
        if (myEpoch != controller.epoch) return      // superseded while the request flew
        if (r.ok) {
            // Reload the account screen so it reflects the revoked device.
            controller.loadAccountInfo()
        } else {
            // Any reason not listed below gets the generic failure message.
            controller.error =
                when (r.reason) {
                    "is_current" -> "Текущее устройство отвязывать нельзя — им вы пользуетесь подпиской"
                    "device_not_found" -> "Устройство не найдено — возможно, уже отвязано"
                    "revoked" -> "Устройство уже отозвано"
                    else -> "Не удалось отвязать устройство"
                }
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not caught by the Exception branch below and reported as an
        // error.
        throw e
    } catch (e: Exception) {
        if (myEpoch == controller.epoch) controller.error = controller.errText(e)
    } finally {
        // Busy is cleared only while this call is still current; a newer job owns the flag
        // otherwise.
        if (myEpoch == controller.epoch) controller.busy = false
    }
}
