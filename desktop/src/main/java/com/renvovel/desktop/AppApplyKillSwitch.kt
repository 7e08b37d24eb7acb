/*
 * Reads the last profile, tun and ru values from Compose state and passes them to
 * applyKillSwitchIfNeeded.
 */
package com.renvovel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.renvovel.core.model.Profile

internal fun appApplyKillSwitch(
    lastProfile: MutableState<Profile?>,
    lastTun: MutableState<Boolean>,
    lastRu: MutableState<Boolean>,
    log: SnapshotStateList<String>,
    killSwitch: MutableState<Boolean>,
) {
    // The !! throws NullPointerException if no profile has been stored yet.
    applyKillSwitchIfNeeded(log, killSwitch, lastProfile.value!!, lastTun.value, lastRu.value)
}
