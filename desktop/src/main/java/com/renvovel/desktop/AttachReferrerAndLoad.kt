/*
 * Submits a friend's referral code on the IO dispatcher and turns a rejection reason into a
 * Russian message. On success it shows a confirmation, clears the draft and reloads referral info.
 */
package com.renvovel.desktop

import com.renvovel.desktop.paid.DesktopPaidClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PaidController.attachReferrerAndLoad(myEpoch: Int, c: DesktopPaidClient, code: String) {
    try {
        val r = withContext(Dispatchers.IO) { attachReferrerRequest(c, code) }
        // A newer call has changed epoch, so this stale result is dropped, and the finally block
        // leaves busy for that call to clear.
        if (myEpoch != epoch) return
        if (!r.ok) {
            error = when (r.reason) {
                "self" -> "Нельзя ввести свой код"
                "not_found" -> "Такого кода нет"
                "already_other" -> "Вы уже прикреплены к другому пригласившему"
                else -> "Код не принят"
            }
            return
        }
        refAttachedOk = "Код друга принят — бонус будет начислен после оплаты подписки"
        refDraft = ""
        // Refreshing the referral info is best effort; its failures are ignored.
        runCatching {
            val info = withContext(Dispatchers.IO) { fetchReferralInfo(c) }
            if (myEpoch == epoch) referral = info
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation ends the coroutine instead of showing up as an error.
        throw e
    } catch (e: Exception) {
        if (myEpoch == epoch) error = errText(e)
    } finally {
        if (myEpoch == epoch) busy = false
    }
}
