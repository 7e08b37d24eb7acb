package com.renvovel.desktop

import com.renvovel.desktop.paid.DesktopPaidClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Requests a link code, shows it, opens the browser and then drives [pollLink]
 * from the same coroutine that made the request.
 *
 * Every state change is guarded by [myEpoch], so a result that arrives after the
 * controller has moved on does not overwrite the newer state.
 */
internal suspend fun startLinkJob(
    myEpoch: Int,
    controller: PaidController,
    openBrowser: (String) -> Boolean,
    client: DesktopPaidClient,
) {
    try {
        val r = withContext(Dispatchers.IO) { startLinkRequest(client) }
        // A response that comes after the controller moved on is dropped without touching any
        // state.
        if (myEpoch != controller.epoch) return
        controller.linkCode = r.code
        controller.linkUrl = r.browserUrl
        controller.linkState = "waiting"
        controller.busy = false
        // A failed browser open does not end the flow — the user is asked to open
        // the URL manually and polling continues.
        if (!openBrowser(r.browserUrl)) {
            controller.error = "Не удалось открыть браузер. Откройте ${r.browserUrl} вручную."
        }
        // The expiry from the same response bounds the poll, and the epoch lets the poll detect it
        // was superseded.
        controller.pollLink(r.code, r.expiresAtEpochMs, myEpoch)
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported to the user as an error.
        throw e
    } catch (e: Exception) {
        if (myEpoch == controller.epoch) {
            controller.error = controller.errText(e)
            controller.busy = false
            // Resetting to idle lets the user start a new link attempt.
            controller.linkState = "idle"
        }
    }
}
