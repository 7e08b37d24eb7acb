/*
 * Runs killSwitchRemove with true, appending each reported line to the log.
 */
package com.renvovel.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun clearKillSwitchLog(log: SnapshotStateList<String>) {
    killSwitchRemove(true) { log.add(it) }
}
