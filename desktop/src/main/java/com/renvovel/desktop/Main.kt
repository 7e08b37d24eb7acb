/*
 * Builds the desktop window and its connection tab, which connects, disconnects and watches the
 * core. The Connect button hands a preflight check to the controller. The controller's callback
 * stores the profile, full-tunnel and RU choices in the shared Session and then starts the core on
 * an IO coroutine. Once Session.status becomes CONNECTED, two effects keyed on status start: a
 * stats loop and a watchdog. Each runs only while the status stays CONNECTED. disconnect(), the
 * watchdog's failure path and the connect result all work by writing Session.status, which ends or
 * starts those loops.
 */
package com.renvovel.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.renvovel.core.model.Profile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens a single 560×720 dp window, and closing it exits the whole application.
 */
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "FELSVPN", state = rememberWindowState(width = 560.dp, height = 720.dp)) {
        App()
    }
}

/** Everything the connection tab and the watchdog share. */
internal class Session(val engine: SingBoxEngine) {
    /**
     * Writing this is what starts and stops the stats loop and the watchdog in ConnectionTab,
     * because both are keyed on it.
     */
    var status by mutableStateOf(UiState.DISCONNECTED)
    var exitIp by mutableStateOf<String?>(null)
    var stats by mutableStateOf(DesktopStats())
    /**
     * These three are passed as MutableState to the ipPoll helpers, which read lastProfile with
     * !!. A connect must therefore store the profile before the core is started. lastRu starts
     * true, and lastTun starts false.
     */
    val lastProfile = mutableStateOf<Profile?>(null)
    val lastTun = mutableStateOf(false)
    val lastRu = mutableStateOf(true)
}

@Composable
fun App() {
    val scope = rememberCoroutineScope()
    val log = remember { mutableStateListOf<String>() }
    val controller = remember { PaidController(scope) { log.add(it) } }
    // Each log line from the engine is appended through scope.launch, so the list is written from
    // the composition's coroutine scope and not from whatever thread the engine calls back on.
    val session = remember { Session(SingBoxEngine { line -> scope.launch { log.add(line) } }) }
    val tab = remember { mutableStateOf(0) }
    // Loads the controller's data once, on first composition only.
    LaunchedEffect(Unit) { controller.refresh() }
    // Closing the window must not leave the system proxy or the kill switch pointing at a dead core.
    DisposableEffect(Unit) { onDispose { if (session.status != UiState.DISCONNECTED) appStopEngineWithKillSwitch(session.engine) } }
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Brand.brand, onPrimary = Brand.ink, background = Brand.base, surface = Brand.surface,
            onSurface = Brand.ink, onSurfaceVariant = Brand.inkMuted, outline = Brand.line, error = Brand.bad,
        ),
    ) {
        Column(Modifier.fillMaxSize().background(Brand.base).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            UpdateBanner()
            TabRow(selectedTabIndex = tab.value, containerColor = Brand.surface, contentColor = Brand.brandBright) { TabSelector(tab) }
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Tab index 0 is the connection tab, and any other index shows the account tab.
                if (tab.value == 0) ConnectionTab(controller, session, log) else AccountTab(controller, session, log)
            }
        }
    }
}

/** Stops the core, the system proxy and the kill switch, off the UI thread. */
internal fun disconnect(session: Session) {
    // The state is reset before the core is stopped, so the UI shows the disconnected state at
    // once. The stats and watchdog loops also see a non-CONNECTED status on their next check and
    // end.
    session.status = UiState.DISCONNECTED
    session.exitIp = null
    session.stats = DesktopStats()
    // The stop runs on a plain thread so that it never blocks the UI thread.
    Thread { appStopEngineWithKillSwitch(session.engine) }.start()
}

@Composable
internal fun Card(fill: Color = Brand.surface, content: @Composable () -> Unit) {
    ElevatedCard(Modifier.fillMaxWidth(), colors = CardDefaults.elevatedCardColors(containerColor = fill)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}

@Composable
internal fun SwitchRow(label: String, state: MutableState<Boolean>, enabled: Boolean = true, onChange: (Boolean) -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Brand.ink, modifier = Modifier.weight(1f))
        // The state is written before onChange, so a callback that reads this state sees the new
        // value.
        Switch(checked = state.value, enabled = enabled, onCheckedChange = { state.value = it; onChange(it) })
    }
}

/**
 * Picks the unit by threshold: 1 shl 20 = 1048576 and 1 shl 10 = 1024. For example, 1536 gives
 * "1.5 КБ" (the decimal separator follows the default locale), while 1023 gives "1023 Б".
 */
private fun bytes(n: Long): String = when {
    n >= 1 shl 20 -> "%.1f МБ".format(n / 1048576.0)
    n >= 1 shl 10 -> "%.1f КБ".format(n / 1024.0)
    else -> "$n Б"
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConnectionTab(controller: PaidController, session: Session, log: SnapshotStateList<String>) {
    val scope = rememberCoroutineScope()
    val engine = session.engine
    val fullTunnel = remember { mutableStateOf(false) }
    val ruDirect = remember { mutableStateOf(DesktopProfileStore.ruDirect()) }
    val killSwitch = remember { mutableStateOf(DesktopProfileStore.killSwitch()) }
    // Busy covers both the core starting and the controller provisioning. It locks the country
    // menu and the Connect button.
    val busy = session.status == UiState.CONNECTING || controller.provisioning

    // The saved country is chosen again once the list arrives.
    LaunchedEffect(controller.countries) {
        // Runs again each time the country list changes, and replaces the selection only when a
        // country with the saved code is present.
        controller.countries.firstOrNull { it.code == DesktopProfileStore.savedProxy() }?.let { controller.selected = it }
    }
    // Live totals every second, latency every five.
    LaunchedEffect(session.status) {
        // tick starts at 0, so latency is measured on the first pass and then on every fifth one.
        // The other passes reuse the previous latency value.
        var tick = 0
        var last = 0L to 0L
        while (session.status == UiState.CONNECTED) {
            val totals = withContext(Dispatchers.IO) { appClashTotals(engine) }
            val latency = if (tick++ % 5 == 0) withContext(Dispatchers.IO) { appLatencyProbe(engine, session.lastTun) } else session.stats.latencyMs
            // The per-second rate is the difference between two successive totals. Totals of 5000
            // and then 7000 give a downBps of 2000. Because last starts at (0, 0), the first
            // sample reports the whole total as its rate.
            session.stats = DesktopStats(totals.first - last.first, totals.second - last.second, totals.first, totals.second, latency)
            last = totals
            delay(1_000)
        }
    }
    // Watchdog: a dead core or a changed network restarts the core, never with a password prompt.
    LaunchedEffect(session.status) {
        // The network signature is taken once, when the loop starts, and it is compared against
        // every ten seconds.
        var signature = netSignature()
        while (session.status == UiState.CONNECTED) {
            delay(10_000)
            val alive = withContext(Dispatchers.IO) { engineAlive(engine, session.lastTun) }
            val now = netSignature()
            // When the core answers and the network is unchanged, nothing happens until the next
            // ten-second check.
            if (alive && now == signature) continue
            log.add("watchdog: ${if (alive) "сеть сменилась" else "ядро не отвечает"} — перезапускаю ядро")
            // The stored signature is updated before the restart, so one network change triggers
            // only one restart.
            signature = now
            val ip = withContext(Dispatchers.IO) {
                appStopEngine(engine)
                // Restarts with the session's stored profile and settings, polling for an exit IP
                // for about 15 seconds. The system proxy is set again only when TUN mode is off.
                ipPollOnRestart(engine, session.lastProfile, session.lastTun, session.lastRu)
                    .also { if (engine.running && !session.lastTun.value) appSetProxyLoggingOnRestart(engine, log) }
            }
            // If the core is not running after the restart, the status becomes ERROR, and this
            // also ends both loops.
            if (engine.running) session.exitIp = ip else session.status = UiState.ERROR
        }
    }

    val country = controller.selected?.nameRu ?: "—"
    // Each status maps to its dot color, card fill, title and subtitle. The error subtitle prefers
    // the controller's error over the pointer to the log.
    val look = when (session.status) {
        UiState.DISCONNECTED -> StatusLook(Brand.inkFaint, Brand.surface, "Отключено", "Выберите страну и нажмите «Подключить»")
        UiState.CONNECTING -> StatusLook(Brand.warn, Brand.warnSurface, "Подключение…", "Поднимаем туннель: $country")
        UiState.CONNECTED -> StatusLook(Brand.ok, Brand.okSurface, "Подключено", "$country · внешний IP: ${session.exitIp ?: "не определён"}")
        UiState.ERROR -> StatusLook(Brand.bad, Brand.badSurface, "Ошибка", controller.error ?: "Подробности — в журнале ниже")
    }
    Card(look.fill) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.size(12.dp).background(look.dot, CircleShape))
            Text(look.title, color = Brand.ink, style = MaterialTheme.typography.titleMedium)
        }
        Text(look.sub, color = Brand.inkMuted)
        if (session.status == UiState.CONNECTED) {
            val s = session.stats
            Text(
                "↓ ${bytes(s.downTotal)} (${bytes(s.downBps)}/с)   ↑ ${bytes(s.upTotal)} (${bytes(s.upBps)}/с)   " +
                    "задержка: ${if (s.latencyMs >= 0) "${s.latencyMs} мс" else "—"}",
                color = Brand.inkMuted,
            )
        }
    }
    Notices(controller)
    Card {
        var expanded by remember { mutableStateOf(false) }
        // The menu can open only while nothing is busy. Requests to open it while busy are turned
        // into false.
        ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it && !busy }) {
            OutlinedTextField(
                value = controller.selected?.nameRu ?: "", onValueChange = {}, readOnly = true, label = { Text("Страна") },
                modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            )
            ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                controller.countries.forEach { c ->
                    DropdownMenuItem(text = { Text(c.nameRu) }, onClick = {
                        controller.selected = c
                        DesktopProfileStore.setSavedProxy(c.code)
                        expanded = false
                    })
                }
            }
        }
        // Connection options can be edited only when the connection is down, because their values
        // are copied into the session at connect time.
        val idle = session.status == UiState.DISCONNECTED || session.status == UiState.ERROR
        // The full-tunnel choice is not stored in DesktopProfileStore, so it starts off each time
        // the tab is composed. RU direct and the kill switch are loaded from the store.
        SwitchRow("Полный туннель (весь трафик системы)", fullTunnel, enabled = idle)
        SwitchRow("Российские сайты — напрямую", ruDirect, enabled = idle) { DesktopProfileStore.setRuDirect(it) }
        // This switch stays enabled while connected. Toggling it then applies or clears the kill
        // switch on an IO coroutine, using the profile stored at connect time.
        SwitchRow("Kill switch: без туннеля — без интернета", killSwitch) { on ->
            DesktopProfileStore.setKillSwitch(on)
            if (session.status == UiState.CONNECTED) scope.launch(Dispatchers.IO) {
                if (on) appApplyKillSwitchOnToggle(session.lastProfile, session.lastTun, session.lastRu, log, killSwitch)
                else clearKillSwitchLog(log)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Connect needs an idle, non-busy state and a chosen country. The preflight fails, and
            // writes to the log, when the core binary is not at SINGBOX_EXE.
            Button(enabled = idle && !busy && controller.selected != null, onClick = {
                controller.connectPaid(
                    preflight = { File(SINGBOX_EXE).exists().also { if (!it) log.add("ОШИБКА: не найдено ядро $SINGBOX_EXE") } },
                ) { profile, _ ->
                    session.lastProfile.value = profile
                    // The choices are copied into the session before the core starts. The start,
                    // the watchdog restarts and the kill switch toggle all read these copies, not
                    // the live switches.
                    session.lastTun.value = fullTunnel.value
                    session.lastRu.value = ruDirect.value
                    session.status = UiState.CONNECTING
                    scope.launch {
                        // The system proxy is set only when TUN mode is off. Both the proxy and
                        // the kill switch are applied only when the core came up.
                        val ip = withContext(Dispatchers.IO) {
                            ipPollOnConnect(engine, session.lastProfile, session.lastTun, session.lastRu).also {
                                if (engine.running) {
                                    if (!session.lastTun.value) appSetProxyLogging(engine, log)
                                    appApplyKillSwitch(session.lastProfile, session.lastTun, session.lastRu, log, killSwitch)
                                }
                            }
                        }
                        session.exitIp = ip
                        // The exit IP can be null even when the connection succeeded. The status
                        // comes only from whether the engine is running.
                        session.status = if (engine.running) UiState.CONNECTED else UiState.ERROR
                    }
                }
            }) { Text(if (busy) "Подключаем…" else "Подключить") }
            // Disconnect is available whenever the state is not idle, including while connecting.
            OutlinedButton(enabled = !idle, onClick = { disconnect(session) }) { Text("Отключить") }
        }
    }
    Card {
        Text("Журнал", color = Brand.ink, style = MaterialTheme.typography.titleSmall)
        // Only the last 200 log entries are shown.
        Text(
            log.takeLast(200).joinToString("\n"), color = Brand.inkMuted, fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.heightIn(min = 60.dp),
        )
    }
    Spacer(Modifier.size(4.dp))
}

/** The controller's last success and error, each with a dismiss. */
@Composable
internal fun Notices(controller: PaidController) {
    // Both notices can be visible at the same time, and either one's dismiss calls the same
    // controller method.
    controller.redeemOk?.let { Notice(it, Brand.okSurface, Brand.ok) { controller.dismissNotice() } }
    controller.error?.let { Notice(it, Brand.badSurface, Brand.bad) { controller.dismissNotice() } }
}

@Composable
private fun Notice(text: String, fill: Color, ink: Color, onDismiss: () -> Unit) {
    Card(fill) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text, color = ink, modifier = Modifier.weight(1f))
            OutlinedButton(onClick = onDismiss) { Text("Закрыть") }
        }
    }
}
