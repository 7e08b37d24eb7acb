/*
 * Two tabs share one index state: clicking writes 0 or 1, and a tab shows selected when the state
 * equals its index.
 */
package com.renvovel.desktop

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun TabSelector(tabState: MutableState<Int>) {
    Tab(
        selected = tabState.value == 0,
        onClick = { tabState.value = 0 },
        text = { connectionTabText() },
    )
    Tab(
        selected = tabState.value == 1,
        onClick = { tabState.value = 1 },
        text = { accountTabText() },
    )
}
