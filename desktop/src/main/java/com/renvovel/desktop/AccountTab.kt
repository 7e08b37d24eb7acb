/*
 * Draws the account screen as a column of cards, all reading from and acting on PaidController:
 * subscription state, access-code entry, device linking, account details with devices and referral
 * codes, support links, the macOS helper, and sign-out or deletion. Many buttons that send a
 * request are disabled while the controller reports busy. Account info is loaded once when the tab
 * enters composition. Logout and deletion are handed a callback that disconnects this session.
 */
package com.renvovel.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
private fun Title(text: String) = Text(text, color = Brand.ink, style = MaterialTheme.typography.titleSmall)

@Composable
private fun Muted(text: String) = Text(text, color = Brand.inkMuted)

@Composable
internal fun AccountTab(controller: PaidController, session: Session, log: SnapshotStateList<String>) {
    val scope = rememberCoroutineScope()
    // Computed on each composition; buttons given enabled = idle are off while controller.busy is
    // true.
    val idle = !controller.busy
    // Handed to logout and startAccountDelete as the way to disconnect this session's VPN.
    val stopVpn = { disconnect(session) }
    // Keyed on Unit, so account info loads once when the tab enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { controller.loadAccountInfo() }

    Card {
        Title("Подписка")
        // Null when there is no access or no end date, and then the active line has no "до"
        // suffix.
        val until = controller.access?.expiresAtEpochMs?.let(::formatLicenseSubscriptionEnd)
        when (controller.phase) {
            PaidPhase.CHECKING -> Muted("Проверяем доступ…")
            PaidPhase.ACTIVE -> {
                Text("Активна${until?.let { " до $it" } ?: ""}", color = Brand.ok)
                OutlinedButton(onClick = { controller.extendNow() }) { Text("Продлить") }
            }
            PaidPhase.PAYWALL -> {
                Text("Подписка неактивна", color = Brand.warn)
                Muted("Чтобы подключаться, введите код доступа или привяжите это устройство к аккаунту с подпиской.")
            }
            PaidPhase.PAYMENT -> {
                Muted("Ожидаем оплату…")
                OutlinedButton(onClick = { controller.backToPaywall() }) { Text("Назад") }
            }
        }
        // Re-checking is offered in every phase, unlike the phase-specific buttons above.
        OutlinedButton(enabled = idle, onClick = { controller.refresh() }) { Text("Проверить снова") }
    }
    Notices(controller)
    Card {
        Title("Код доступа")
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The field writes straight into controller.codeDraft, so the typed code lives in the
            // controller.
            OutlinedTextField(controller.codeDraft, { controller.codeDraft = it }, Modifier.weight(1f), label = { Text("Код") }, singleLine = true)
            Button(enabled = idle, onClick = { controller.redeem(controller.codeDraft) }) { Text("Активировать") }
        }
    }
    Card {
        Title("Привязка устройства")
        // While linkState is "waiting", the code and confirmation link replace the start button;
        // any other state, null included, shows the button again.
        if (controller.linkState == "waiting") {
            Muted("Подтвердите вход в кабинете. Код: ${controller.linkCode}")
            // The link actions need a URL; until there is one, only the code line is shown.
            controller.linkUrl?.let { url ->
                SelectionContainer { Text(url, color = Brand.brandBright) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { browseUrl(url) }) { Text("Открыть") }
                    OutlinedButton(onClick = { copyToClipboard(url) }) { Text("Копировать") }
                    OutlinedButton(onClick = { controller.cancelLink() }) { Text("Отмена") }
                }
            }
        } else {
            // startLink receives browseUrl to open the confirmation page.
            Button(enabled = idle, onClick = { controller.startLink(::browseUrl) }) { Text("Добавить устройство") }
        }
    }
    Card {
        Title("Аккаунт")
        Muted("E-mail: ${controller.accountEmail ?: "не привязан"}")
        // The count and the limit each show "—" while null.
        Muted("Устройств: ${controller.deviceCount ?: "—"} из ${controller.deviceLimit ?: "—"}")
        controller.devices.forEach { d ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${d.platform} · с ${formatLicenseSubscriptionEnd(d.linkedAtEpochMs)}${if (d.current) " (это устройство)" else ""}",
                    color = Brand.ink, modifier = Modifier.weight(1f),
                )
                // The current device gets no revoke button, so it cannot be unlinked from this
                // list.
                if (!d.current) TextButton(enabled = idle, onClick = { controller.revokeDevice(d.id) }) { Text("Отвязать") }
            }
        }
        controller.referral?.let { ref ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Muted("Ваш код для друзей: ${ref.code}")
                TextButton(onClick = { copyToClipboard(ref.code) }) { Text("Копировать") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(controller.refDraft, { controller.refDraft = it }, Modifier.weight(1f), label = { Text("Код пригласившего") }, singleLine = true)
            Button(enabled = idle, onClick = { controller.attachReferrer(controller.refDraft) }) { Text("Применить") }
        }
        controller.refAttachedOk?.let { Text(it, color = Brand.ok) }
    }
    // The support card appears only once appConfig is set, and each link button is drawn only for
    // a non-null URL.
    controller.appConfig?.let { cfg ->
        Card {
            Title("Поддержка")
            cfg.supportEmail?.let { Muted(it) }
            Row {
                listOf("Справка" to cfg.helpUrl, "Условия" to cfg.termsUrl, "Конфиденциальность" to cfg.privacyUrl).forEach { (label, url) ->
                    if (url != null) TextButton(onClick = { browseUrl(url) }) { Text(label) }
                }
            }
        }
    }
    // The helper card exists only on macOS; install and uninstall run on the IO dispatcher and
    // append their progress lines to the shared log.
    if (IS_MAC) {
        Card {
            Title("Служба полного туннеля (macOS)")
            Muted(if (MacHelper.isInstalled()) "Установлена: пароль при подключении не нужен" else "Не установлена: полный туннель спросит пароль")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    scope.launch(Dispatchers.IO) {
                        MacHelper.install(
                            File(SINGBOX_EXE), File(GEOIP_RU_PATH), File(SINGBOX_DIR, "helper.sh"),
                            File(SINGBOX_DIR, "${MacHelper.LABEL}.plist"),
                        ) { log.add(it) }
                    }
                }) { Text("Установить") }
                OutlinedButton(onClick = { scope.launch(Dispatchers.IO) { MacHelper.uninstall { log.add(it) } } }) { Text("Удалить") }
            }
        }
    }
    Card {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(enabled = idle, onClick = { controller.logout(stopVpn) }) { Text("Выйти") }
            // While deletion waits for confirmation in the browser, the delete button becomes a
            // cancel button, which stays enabled even when busy.
            if (controller.deleteState == "waiting") {
                OutlinedButton(onClick = { controller.cancelAccountDelete() }) { Text("Отменить удаление") }
            } else {
                OutlinedButton(enabled = idle, onClick = { controller.startAccountDelete(::browseUrl, stopVpn) }) { Text("Удалить аккаунт", color = Brand.bad) }
            }
        }
        // The confirmation URL is printed whenever deleteUrl is set, whatever deleteState is.
        controller.deleteUrl?.let { Muted("Подтвердите удаление на странице: $it") }
    }
}
