/*
 * Passes the current profile, tun and ru values, with the log and kill-switch state, to
 * applyKillSwitchIfNeeded.
 */
package com.renvovel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.renvovel.core.model.Profile

internal fun appApplyKillSwitchOnToggle(
    lastProfile: MutableState<Profile?>,
    lastTun: MutableState<Boolean>,
    lastRu: MutableState<Boolean>,
    log: SnapshotStateList<String>,
    killSwitch: MutableState<Boolean>,
) {
    // Values are read when called, and a null lastProfile throws here.
    applyKillSwitchIfNeeded(log, killSwitch, lastProfile.value!!, lastTun.value, lastRu.value)
}
