package com.renvovel.desktop

import com.renvovel.core.billing.Country
import com.renvovel.core.billing.allowed
import com.renvovel.core.client.ConnectService
import com.renvovel.core.model.Profile
import com.renvovel.desktop.paid.DesktopPaidClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Проверка доступа, затем запрос профиля для выбранной страны ([country]).
 * На готовность — запоминает профиль в `sessionProfile` и зовёт [onProfile].
 *
 * Результат пишется только если [myEpoch] всё ещё текущая эпоха: поздний ответ
 * устаревшего вызова НИЧЕГО не пишет. `provisioning=false` сбрасывается тоже
 * только для текущей эпохи. IO — на [Dispatchers.IO].
 */
internal suspend fun PaidController.connectPaid(myEpoch: Int, country: Country, onProfile: (Profile, String) -> Unit, c: DesktopPaidClient) {
    try {
        // Cancellation is rethrown before the general catch, so a cancelled call never turns into
        // error text; the finally block still runs either way.
        try {
            val decision = withContext(Dispatchers.IO) { c.connect.checkAccess() }
            if (myEpoch != epoch) return     // эпоха сменилась — чужие данные не пишем
            // The decision is stored even when access is denied, so it is already set when the
            // paywall phase is shown.
            access = decision
            if (!decision.allowed) { phase = PaidPhase.PAYWALL; error = "Подписка неактивна — продлите её"; return }
            val result = withContext(Dispatchers.IO) { c.connect.fetchProfile(country.code, decision.serverId) }
            if (myEpoch != epoch) return
            when (result) {
                is ConnectService.Result.Ready -> { sessionProfile = Pair(country.code, result.profile); onProfile(result.profile, country.nameRu) }
                is ConnectService.Result.Denied -> error = "Отказано: ${reasonRu(result.reason)}"
                // Сбой подготовки: если для этой страны уже есть сохранённый профиль —
                // подключаемся по нему, иначе показываем ошибку.
                is ConnectService.Result.Failed -> {
                    // A saved profile is reused only if it was stored for this same country code;
                    // one saved for another country falls through to the error message.
                    val savedProfile = sessionProfile?.takeIf { it.first == country.code }?.second
                    if (savedProfile != null) { redeemOk = "Нет связи с сервером — подключаемся по сохранённым настройкам"; onProfile(savedProfile, country.nameRu) }
                    else error = "Не удалось подготовить сервер: ${reasonRu(result.reason)}"
                }
            }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { if (myEpoch == epoch) error = errText(e) }
    } finally {
        // provisioning=false сбрасывается ТОЛЬКО если вызов ещё относится к текущей
        // эпохе — иначе устаревший вызов смахнёт состояние свежей сессии.
        if (myEpoch == epoch) { provisioning = false }
    }
}
