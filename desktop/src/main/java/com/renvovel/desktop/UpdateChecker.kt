package com.renvovel.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.max

/**
 * Compares dotted versions component-wise numerically (semver-ish, ignoring
 * pre-release suffixes). `isNewerVersion("1.0.10", "1.0.9")` is true — a
 * plain string compare gets that wrong since "10" < "9" lexicographically.
 * Pure function.
 */
fun isNewerVersion(candidate: String, current: String): Boolean {
    val a = candidate.versionParts()
    val b = current.versionParts()
    for (i in 0 until max(a.size, b.size)) {
        // A missing component counts as 0, so "1.0" and "1.0.0" compare equal and the result is
        // false.
        val x = a.getOrElse(i) { 0 }
        val y = b.getOrElse(i) { 0 }
        // The first differing component decides, so later components are never compared once one
        // differs.
        if (x != y) return x > y
    }
    return false
}

// Takes only the leading digit run so a pre-release suffix like "1.0.9-beta"
// doesn't make the whole component silently become 0 — a simplification of
// full semver (which would make the *release* of a version sort newer than a
// pre-release of it).
private fun String.versionParts(): List<Int> = split('.').map { it.trim().takeWhile(Char::isDigit).toIntOrNull() ?: 0 }

/**
 * A small banner shown when a newer desktop release than this build exists.
 * Renders nothing when no update is available, while the check is still
 * running, or after the user dismisses it via "Пропустить эту версию".
 *
 * The download button opens the update URL in the browser, or copies it to
 * the clipboard if that fails; installing is left to the user.
 */
@Composable
fun UpdateBanner(modifier: Modifier = Modifier) {
    var update by remember { mutableStateOf<DesktopUpdate.Available?>(null) }
    // Runs once when the banner enters composition. Until the check returns a value, the early
    // return below renders nothing.
    LaunchedEffect(Unit) { update = DesktopUpdate.check() }

    val available = update ?: return
    ElevatedCard(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(containerColor = Brand.surface2),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Доступна версия ${available.version}", color = Brand.ink, style = MaterialTheme.typography.titleSmall)
            // Integer division floors to whole mebibytes, so 5,500,000 bytes shows as 5 МБ and
            // anything under 1,048,576 bytes shows as 0.
            Text(
                "Скачать ${available.sizeBytes / 1024 / 1024} МБ. Установите поверх — настройки и подписка сохранятся.",
                color = Brand.inkMuted, style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Keyed on the update so the click handler always targets the version currently
                // shown.
                Button(onClick = remember(available) { { if (!browseUrl(available.url)) copyToClipboard(available.url) } }) {
                    Text("Скачать")
                }
                OutlinedButton(
                    onClick = remember(available) {
                        {
                            DesktopProfileStore.setSkippedVersion(available.version)
                            // Clearing the state hides the banner at once, without waiting for
                            // another check.
                            update = null
                        }
                    },
                ) {
                    Text("Пропустить эту версию")
                }
            }
        }
    }
}
