/*
 * Starts account deletion on the IO dispatcher, shows the returned browser URL and polls for the
 * outcome, but only while the controller's epoch still matches. Failures reset deletion to idle
 * with an error text.
 */
package com.renvovel.desktop

import com.renvovel.desktop.paid.DesktopPaidClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Same flow as [startLinkJob], for account deletion: every state change is guarded
 * by [myEpoch], and [stopVpn] is handed on to the deletion poll.
 */
internal suspend fun startAccountDeleteJob(
    myEpoch: Int,
    controller: PaidController,
    openBrowser: (String) -> Boolean,
    stopVpn: () -> Unit,
    client: DesktopPaidClient,
) {
    try {
        val r = withContext(Dispatchers.IO) { startAccountDeleteRequest(client) }
        // A changed epoch means the controller moved on, so the result is dropped and no state is
        // touched.
        if (myEpoch != controller.epoch) return
        controller.deleteUrl = r.browserUrl
        controller.deleteState = "waiting"
        controller.busy = false
        // A failed browser open only sets an error; polling still runs.
        if (!openBrowser(r.browserUrl)) {
            controller.error = "Не удалось открыть браузер. Откройте ${r.browserUrl} вручную."
        }
        controller.pollDelete(r.expiresAtEpochMs, myEpoch, stopVpn)
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as an error.
        throw e
    } catch (e: Exception) {
        if (myEpoch == controller.epoch) {
            controller.error = controller.errText(e)
            controller.busy = false
            controller.deleteState = "idle"
        }
    }
}
