/*
 * Launches a redeem request in the controller's scope and runs the network call on the IO
 * dispatcher. It then writes the outcome back into the controller's redeemOk, error, codeDraft and
 * busy state. The epoch captured at launch guards each of those writes.
 */
package com.renvovel.desktop

import com.renvovel.desktop.paid.DesktopPaidClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Redeems a code on the IO dispatcher; results from a stale epoch are ignored. */
private fun PaidController.redeemJob(
    myEpoch: Int,
    c: DesktopPaidClient,
    code: String,
) {
    scope.launch {
        try {
            val r =
                withContext(Dispatchers.IO) { redeemCall(c, code) }
            // A newer request has moved epoch on, so this result is dropped.
            if (myEpoch != epoch) return@launch
            if (r.ok) {
                // Re-fetch the snapshot so status and expiry come from the
                // server rather than from this response.
                redeemOk =
                    if (r.applied == false) {
                        "Этот код уже активирован на вашем аккаунте — срок не изменился."
                    } else {
                        "Код принят: доступ продлён на ${r.addedDays} дн."
                    }
                codeDraft = ""
                refresh()
            } else {
                // Known reason strings map to specific messages; any other or null reason gets the
                // generic text.
                error =
                    when (r.reason) {
                        "not_found" ->
                            "Такого кода нет — проверьте, что он введён целиком"
                        "already_redeemed_by_other" ->
                            "Код уже активирован на другом аккаунте"
                        "revoked" ->
                            "Код отозван — напишите в поддержку"
                        "unavailable" ->
                            "Сервер проверки кодов недоступен — попробуйте через минуту"
                        else ->
                            "Код не подошёл"
                    }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation propagates instead of showing up as an error.
            throw e
        } catch (e: Exception) {
            if (myEpoch == epoch) error = errText(e)
        } finally {
            // Only the current request clears busy, so a stale one cannot unlock a newer request
            // still in flight.
            if (myEpoch == epoch) busy = false
        }
    }
}
