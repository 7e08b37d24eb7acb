package com.renvovel.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renvovel.core.billing.AccessDecision
import com.renvovel.core.billing.AppConfigResponse
import com.renvovel.core.billing.Country
import com.renvovel.core.billing.DeviceKeyDto
import com.renvovel.core.billing.ReferralInfoResponse
import com.renvovel.core.billing.allowed
import com.renvovel.core.billing.connectReasonRu
import com.renvovel.core.billing.linkFailureRu
import com.renvovel.core.model.Profile
import com.renvovel.core.net.FelsApiException
import com.renvovel.desktop.paid.DesktopPaidClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Paid-tier state for the desktop client: access check, country list,
 * access codes, device linking, account info, logout and account deletion.
 */
class PaidController(
    internal val scope: CoroutineScope,
    private val log: (String) -> Unit,
) {
    val apiUrl: String get() = DesktopProfileStore.apiUrl().ifEmpty { "https://api.paid.example" }
    var phase by mutableStateOf(PaidPhase.CHECKING)
        internal set
    var access by mutableStateOf<AccessDecision?>(null)
        internal set
    // Replaced as a whole list inside refresh().
    var countries: List<Country> by mutableStateOf(emptyList())
        private set
    var selected by mutableStateOf<Country?>(null)
    var busy by mutableStateOf(false)
        internal set
    var provisioning by mutableStateOf(false)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set
    // Access-code redemption state: codeDraft is the editable field,
    // redeemOk the last success message.
    var codeDraft by mutableStateOf("")
    var redeemOk by mutableStateOf<String?>(null)
        internal set

    // Device-linking state: "idle" (button) → "waiting" (ожидание подтверждения,
    // открыта ссылка в браузере) → "done" / error.
    var linkState by mutableStateOf("idle")
        internal set

    // Account deletion: "idle" → "waiting" (confirmation page open in the browser).
    var deleteState by mutableStateOf("idle")
        internal set
    var deleteUrl by mutableStateOf<String?>(null)
        internal set
    var linkCode by mutableStateOf<String?>(null)
        internal set
    var linkUrl by mutableStateOf<String?>(null)
        internal set
    var devices by mutableStateOf<List<DeviceKeyDto>>(emptyList())
        private set
    var deviceCount by mutableStateOf<Int?>(null)
        private set
    var deviceLimit by mutableStateOf<Int?>(null)
        private set
    var accountEmail by mutableStateOf<String?>(null)
        private set
    var referral by mutableStateOf<ReferralInfoResponse?>(null)
        internal set
    // Referral-attach draft.
    var refDraft by mutableStateOf("")
    var refAttachedOk by mutableStateOf<String?>(null)
        internal set
    var appConfig by mutableStateOf<AppConfigResponse?>(null)
        private set
    private var clientUrl: String? = null

    private var client: DesktopPaidClient? = null

    // ── Cancellation-safe concurrent operations ─────────────────────────
    //
    // A new call of a tracked operation cancels its previous Job.
    // `epoch` is bumped by logout() and checked after suspension points:
    // a stale continuation drops its result instead of resurrecting a session
    // that no longer exists.
    private var refreshJob: Job? = null
    private var redeemJob: Job? = null
    private var linkJob: Job? = null
    private var deleteJob: Job? = null
    internal var epoch = 0
    private var accountInfoLoadedForUrl: String? = null

    // Plain field, not Compose state.
    internal var sessionProfile: Pair<String, Profile>? = null

    // Reuses the client while the API url is unchanged; otherwise closes the old one.
    private fun clientOrNull(): DesktopPaidClient? {
        val url = apiUrl.trim().trimEnd('/')
        val existing = client
        if (existing != null && clientUrl == url) {
            return existing
        }
        // A failure while closing the old client is ignored, so a new one is always created.
        runCatching { client?.close() }
        return DesktopPaidClient.create(url)
            .also {
                client = it
                clientUrl = url
            }
    }

    // Clear any visible nudge.
    fun dismissNotice() {
        redeemOk = null
        error = null
    }

    fun notice(text: String) {
        redeemOk = text
    }

    fun backToPaywall() {
        phase = PaidPhase.PAYWALL
        error = null
    }

    fun extendNow() {
        error = null
        phase = PaidPhase.PAYWALL
    }

    fun refresh() {
        val c = clientOrNull() ?: return
        val myEpoch = epoch
        refreshJob?.cancel()
        busy = true
        error = null
        phase = PaidPhase.CHECKING
        refreshJob = scope.launch {
            val me = coroutineContext[Job]
            // A run counts as current only while no logout has bumped the epoch and no newer
            // refresh() has replaced refreshJob. A superseded run therefore never overwrites
            // countries, access or phase, and never clears the busy flag that the newer run owns.
            fun isCurrent() = myEpoch == epoch && refreshJob === me
            try {
                // Disabled countries are dropped. Ties on sortOrder are broken by nameRu, so
                // (1,"Б"), (0,"В"), (1,"А") sorts to В, А, Б.
                val loaded = withContext(Dispatchers.IO) { c.api.countries() }
                    .filter { it.enabled }
                    .sortedWith(compareBy({ it.sortOrder }, { it.nameRu }))
                val decision = withContext(Dispatchers.IO) { refreshAccess(c) }
                // Checked once, after both fetches, so a stale run never writes a mix of old
                // countries and new access.
                if (!isCurrent()) return@launch
                countries = loaded
                // The current selection is kept while its code is still listed. Otherwise the
                // first sorted country is chosen, or null when the list is empty.
                if (selected == null || loaded.none { it.code == selected?.code }) {
                    selected = loaded.firstOrNull()
                }
                access = decision
                phase = if (decision.allowed) PaidPhase.ACTIVE else PaidPhase.PAYWALL
            } catch (e: CancellationException) {
                // Rethrown so cancellation propagates. The finally block still runs, but
                // isCurrent() keeps it from touching busy.
                throw e // cancelled by logout/re-entry: drop silently
            } catch (e: Exception) {
                if (!isCurrent()) return@launch
                error = "Сервер недоступен: ${errText(e)}"
            } finally {
                if (isCurrent()) busy = false
            }
        }
    }

    // Access code: normalized (trim + uppercase) before it is sent.
    fun redeem(rawCode: String) {
        // For example, " ab-12 " becomes "AB-12". A blank result sends nothing.
        val code = rawCode.trim().uppercase()
        if (code.isBlank()) return
        val c = clientOrNull() ?: return
        val myEpoch = epoch
        redeemJob?.cancel()
        busy = true
        error = null
        redeemOk = null
        redeemJob = scope.launch {
            try {
                val r = withContext(Dispatchers.IO) { redeemCall(c, code) }
                if (myEpoch != epoch) return@launch
                // The subscription wording is used only when an expiry is present. A subscription
                // without one falls back to the days message.
                val expiry = r.expiresAtEpochMs?.let(::formatLicenseSubscriptionEnd)
                redeemOk = when {
                    r.kind == "subscription" && expiry != null ->
                        "Подписка активирована — действует до $expiry."
                    else -> "Код применён — тариф продлён на ${r.addedDays} дн. Осталось: ${r.remainingDays}"
                }
                if (r.integrationNextStepUrl != null) {
                    redeemOk = redeemOk + "\nБанковская распродажа: откроется страница оплаты."
                }
                // Both start their own coroutines, so access, phase and account data are reloaded
                // after the new term is applied.
                refresh()
                loadAccountInfo()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (myEpoch != epoch) return@launch
                error = "Код не сработал: ${errText(e)}"
            } finally {
                // After a logout the epoch differs, and busy is left to onAccountGone().
                if (myEpoch == epoch) busy = false
            }
        }
    }

    // Привязка устройства: ссылка открывается в браузере, затем статус
    // поллится до подтверждения.
    fun startLink(openBrowser: (String) -> Boolean) {
        val c = clientOrNull() ?: return
        val myEpoch = epoch
        linkJob?.cancel()
        busy = true
        error = null
        redeemOk = null
        linkJob = scope.launch {
            try {
                val link = withContext(Dispatchers.IO) { startLinkRequest(c) }
                if (myEpoch != epoch) return@launch
                linkCode = link.code
                linkUrl = link.browserUrl
                linkState = "waiting"
                openBrowser(link.browserUrl)
                // Polling runs inside linkJob, so cancelLink() or a new startLink() stops it at
                // the next delay.
                pollLink(link.code, link.expiresAtEpochMs, myEpoch)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (myEpoch != epoch) return@launch
                error = "Не удалось начать привязку: ${errText(e)}"
                linkState = "idle"
                linkCode = null
                linkUrl = null
            } finally {
                if (myEpoch == epoch) busy = false
            }
        }
    }

    // Short-interval poll until confirm/expire; also stops if the state was
    // cancelled elsewhere (logout/new attempt).
    internal suspend fun pollLink(code: String, expiresAtEpochMs: Long, myEpoch: Int) {
        val c = clientOrNull() ?: return
        while (myEpoch == epoch && System.currentTimeMillis() < expiresAtEpochMs) {
            // The first status request goes out only after one 3 s wait. Expiry is judged by the
            // local clock against the server-given deadline.
            delay(3_000)
            if (myEpoch != epoch) return
            // A failed status request is ignored and retried on the next round. A state other than
            // the three handled below also keeps the loop polling.
            val status = runCatching {
                withContext(Dispatchers.IO) { c.billing.linkStatus(code) }
            }.getOrNull() ?: continue
            when (status.state) {
                "confirmed" -> {
                    linkState = "done"
                    linkCode = null
                    linkUrl = null
                    redeemOk = status.email?.let { "Устройство привязано к $it" }
                        ?: "Устройство привязано"
                    // Cleared so the account block is treated as not loaded for the newly linked
                    // account.
                    accountInfoLoadedForUrl = null
                    refresh()
                    loadAccountInfo()
                    return
                }
                "expired" -> {
                    linkState = "idle"
                    linkCode = null
                    linkUrl = null
                    error = "Код привязки истёк. Нажмите «Добавить устройство» ещё раз."
                    return
                }
                "failed" -> {
                    linkState = "idle"
                    linkCode = null
                    linkUrl = null
                    // A missing reason is passed on as an empty string.
                    error = linkFailureRu(status.reason ?: "")
                    return
                }
            }
        }
        // Reached on timeout. The expiry error is shown only if the attempt still belongs to this
        // session and is still waiting, so a link that cancelLink() already reset shows nothing.
        if (myEpoch == epoch && linkState == "waiting") {
            linkState = "idle"
            linkCode = null
            linkUrl = null
            error = "Код привязки истёк. Нажмите «Добавить устройство» ещё раз."
        }
    }

    /**
     * State is reset immediately rather than when the cancelled job finishes.
     */
    fun cancelLink() {
        linkJob?.cancel()
        linkState = "idle"
        linkCode = null
        linkUrl = null
    }

    // Connect flow: fetch the profile for the selected country and hand it to
    // [onProfile]. preflight() runs first; if it fails nothing is requested.
    //
    // [onProfile] receives the provisioned profile and the country code.
    fun connectPaid(
        preflight: () -> Boolean,
        onProfile: (Profile, countryCode: String) -> Unit,
    ) {
        val c = clientOrNull() ?: return
        // A country must be selected before preflight() runs. If preflight() fails, provisioning
        // is never set.
        val country = selected ?: run {
            error = "Выберите страну"
            return
        }
        if (!preflight()) return
        val myEpoch = epoch
        provisioning = true
        error = null
        // This job is not stored, so logout() does not cancel it. The epoch check after the fetch
        // discards the profile instead.
        // The extension in ConnectPaid.kt checks access, stores sessionProfile before the callback
        // runs, and clears provisioning for the current epoch.
        scope.launch {
            connectPaid(myEpoch, country, { built, _ ->
                log("paid: ${country.code} provisioned, handing profile to the agent")
                onProfile(built, country.code)
            }, c)
        }
    }
    // Account block: device slots, who is logged in and the referral code.
    // The support config is fetched only while it is not loaded yet.
    fun loadAccountInfo() {
        val c = clientOrNull() ?: return
        val myEpoch = epoch
        accountInfoLoadedForUrl = apiUrl
        scope.launch {
            // Each fetch in its own runCatching: one failure must not block the others.
            runCatching {
                val info = withContext(Dispatchers.IO) { loadDevices(c) }
                if (myEpoch == epoch) {
                    devices = info.devices
                    deviceCount = info.devices.size
                    deviceLimit = info.limit
                    accountEmail = info.email
                }
            }.onFailure {
                log("account: не удалось получить список устройств: ${errText(it)}")
            }
            // Referral code is always refreshed.
            runCatching {
                val info = withContext(Dispatchers.IO) { loadReferralInfo(c) }
                if (myEpoch == epoch) referral = info
            }.onFailure {
                log("account: не удалось получить реферальный код: ${errText(it)}")
            }
            // Once loaded, later calls skip the support config. onAccountGone() does not clear it,
            // so it survives a logout.
            if (appConfig != null) return@launch
            runCatching {
                val config = withContext(Dispatchers.IO) { loadAppConfig(c) }
                if (myEpoch == epoch) appConfig = config
            }.onFailure {
                log("account: не удалось получить конфиг поддержки: ${errText(it)}")
            }
        }
    }

    // Revoke a device slot.
    fun revokeDevice(deviceId: String) {
        val c = clientOrNull() ?: return
        val myEpoch = epoch
        busy = true
        error = null
        scope.launch {
            try {
                withContext(Dispatchers.IO) { c.billing.revokeDevice(deviceId) }
                if (myEpoch != epoch) return@launch
                notice("Устройство отвязано")
                accountInfoLoadedForUrl = null
                loadAccountInfo()
                refresh()
            } catch (e: Exception) {
                if (myEpoch != epoch) return@launch
                error = "Не удалось отвязать устройство: ${errText(e)}"
            } finally {
                if (myEpoch == epoch) busy = false
            }
        }
    }

    // ── Logout / account deletion ───────────────────────────────────────

    // Sign out of this device. All in-flight work is cancelled and the epoch
    // bumped, the caller-supplied `stopVpn` closes the tunnel, then the server
    // is told in the background. The local session wipe happens unconditionally;
    // only the notice wording reflects whether the server acknowledged.
    fun logout(stopVpn: () -> Unit) {
        val c = clientOrNull() ?: return
        refreshJob?.cancel()
        redeemJob?.cancel()
        linkJob?.cancel()
        deleteJob?.cancel()
        // Bumped after the cancels, so any job already past its last suspension point sees a new
        // epoch and drops its result. The client captured above is still used for the server call.
        epoch++
        busy = true
        error = null
        redeemOk = null
        // Runs synchronously, before the server is contacted.
        stopVpn()
        scope.launch {
            // Any failure of the call, not only a false reply, counts as not acknowledged. The
            // local wipe below runs either way.
            val acknowledged = runCatching {
                withContext(Dispatchers.IO) { logoutAcknowledged(c) }
            }.getOrDefault(false)
            onAccountGone(
                if (acknowledged) {
                    "Вы вышли из аккаунта"
                } else {
                    "Вы вышли из аккаунта. Сервер не ответил — устройство осталось в списке аккаунта, снимите его там позже."
                },
            )
        }
    }

    // Permanent account deletion: the confirmation page is opened in the
    // browser and the status polled; the tunnel is closed and local state
    // wiped only once the server reports the deletion done.
    fun startAccountDelete(
        openBrowser: (String) -> Boolean,
        stopVpn: () -> Unit,
    ) {
        val c = clientOrNull() ?: return
        val myEpoch = epoch
        deleteJob?.cancel()
        busy = true
        error = null
        redeemOk = null
        deleteJob = scope.launch {
            try {
                val ticket = withContext(Dispatchers.IO) { startAccountDeleteRequest(c) }
                if (myEpoch != epoch) return@launch
                deleteUrl = ticket.browserUrl
                deleteState = "waiting"
                openBrowser(ticket.browserUrl)
                pollDelete(ticket.expiresAtEpochMs, myEpoch, stopVpn)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (myEpoch != epoch) return@launch
                error = "Не удалось начать удаление аккаунта: ${errText(e)}"
                deleteState = "idle"
                deleteUrl = null
            } finally {
                if (myEpoch == epoch) busy = false
            }
        }
    }

    internal suspend fun pollDelete(
        expiresAtEpochMs: Long,
        myEpoch: Int,
        stopVpn: () -> Unit,
    ) {
        val c = clientOrNull() ?: return
        while (myEpoch == epoch && System.currentTimeMillis() < expiresAtEpochMs) {
            delay(3_000)
            if (myEpoch != epoch) return
            val state = runCatching {
                withContext(Dispatchers.IO) { pollDeleteState(c) }
            }.getOrNull() ?: continue
            when (state) {
                "done" -> {
                    // The tunnel is stopped before the local account data is wiped.
                    stopVpn()
                    onAccountGone("Аккаунт удалён")
                    return
                }
                "expired" -> break
            }
        }
        // After cancelAccountDelete() the state is already "idle", so no expiry error is shown.
        // "expired" from the server breaks out to this same message.
        if (myEpoch != epoch || deleteState != "waiting") return
        deleteState = "idle"
        deleteUrl = null
        error = "Ссылка на удаление истекла. Нажмите «Удалить аккаунт» ещё раз."
    }

    fun cancelAccountDelete() {
        deleteJob?.cancel()
        deleteState = "idle"
        deleteUrl = null
    }

    // Local wipe after the account is gone server-side / signed out:
    // cached account data is dropped so a future login can't flash the
    // previous account's devices/referral data, then access is checked again.
    private suspend fun onAccountGone(notice: String) {
        devices = emptyList()
        deviceCount = null
        deviceLimit = null
        accountEmail = null
        referral = null
        access = null
        countries = emptyList()
        selected = null
        linkState = "idle"
        linkCode = null
        linkUrl = null
        deleteState = "idle"
        deleteUrl = null
        accountInfoLoadedForUrl = null
        phase = PaidPhase.PAYWALL
        // Cleared here because the finally blocks of jobs started before the epoch bump skip busy
        // and provisioning, and logout() itself sets busy without clearing it.
        busy = false
        provisioning = false
        redeemOk = notice
        // refresh() sets phase back to CHECKING and busy to true, so the PAYWALL set above holds
        // only until the new access check finishes.
        refresh()
    }

    // Attach the referrer code.
    fun attachReferrer(rawCode: String) {
        // Only trimmed. Unlike access codes, the case is kept.
        val code = rawCode.trim()
        if (code.isBlank()) return
        val c = clientOrNull() ?: return
        val myEpoch = epoch
        busy = true
        error = null
        refAttachedOk = null
        scope.launch {
            try {
                val r = withContext(Dispatchers.IO) { attachReferrerRequest(c, code) }
                if (myEpoch != epoch) return@launch
                refAttachedOk = "Код подтверждён — начислено дней: ${r.credited}."
                accountInfoLoadedForUrl = null
                loadAccountInfo()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (myEpoch != epoch) return@launch
                error = "Не удалось подтвердить код приглашения: ${errText(e)}"
            } finally {
                if (myEpoch == epoch) busy = false
            }
        }
    }

    /** Стабильный текст по виду ошибки (не error.localizedMessage). */
    internal fun errText(e: Throwable): String {
        // Falls back to the class name when there is no message.
        val d = e.message ?: (e::class.simpleName ?: "неизвестная ошибка")
        return when {
            e is FelsApiException -> when (e.status) {
                // 401 and 403 are told apart by the "error" code in the response body. An unknown
                // or missing code gets the generic device message.
                401, 403 -> when (blockReason(e.bodyText)) {
                    "device_revoked" ->
                        "Это устройство отвязано от аккаунта. Нажмите «Добавить устройство» и подтвердите вход в кабинете"
                    "blocked" -> "Доступ к аккаунту приостановлен — напишите в поддержку"
                    else ->
                        "Сервер не принял это устройство. Нажмите «Добавить устройство», чтобы подключить его к вашей подписке"
                }
                404 ->
                    "Сервер не нашёл нужный адрес — вероятно, приложение устарело"
                429, 408 ->
                    "Сервер занят — попробуйте через минуту"
                in 500..599 ->
                    "На сервере сбой — мы уже видим это в логах, попробуйте позже"
                else ->
                    "Сервер ответил ошибкой, попробуйте позже"
            }
            // For errors that are not API errors, the message text is matched case-insensitively
            // and the first match wins. "SSL handshake timed out" therefore gets the timeout text.
            d.contains("timeout", true) || d.contains("timed out", true) ->
                "Сервер не ответил вовремя — проверьте связь и попробуйте ещё раз"
            d.contains("Unable to resolve host", true) || d.contains("UnknownHost", true) ->
                "Нет интернета или не работает DNS"
            d.contains("Failed to connect", true) || d.contains("ConnectException", true) ||
                d.contains("Network is unreachable", true) ->
                "Не удалось связаться с сервером — проверьте интернет"
            d.contains("SSL", true) || d.contains("certificate", true) ||
                d.contains("TLS", true) ->
                "Защищённое соединение не установилось — возможно, сеть его подменяет"
            else -> "Не получилось. Проверьте интернет и попробуйте ещё раз"
        }
    }

    // `error`-код тела ответа ({"error":"..."}) или null — парсинг без
    // сериализатора.
    private fun blockReason(body: String): String? {
        // Finds the first quoted value after the "error" key. {"error":"blocked","x":1} gives
        // "blocked", and a body without the key gives null.
        val key = "\"error\""
        val keyAt = body.indexOf(key)
        if (keyAt < 0) return null
        val colon = body.indexOf(':', keyAt + key.length)
        if (colon < 0) return null
        val open = body.indexOf('"', colon + 1)
        if (open < 0) return null
        val close = body.indexOf('"', open + 1)
        if (close < 0) return null
        return body.substring(open + 1, close)
    }

    internal fun reasonRu(reason: String): String = connectReasonRu(reason)
}
