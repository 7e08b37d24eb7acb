package com.renvovel.desktop

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun TabSelector(tabState: MutableState<Int>) {
    // Selection is by index 0 or 1; any other value leaves both tabs unselected.
    val zero = tabState.value == 0
    Tab(
        selected = zero,
        onClick = { tabState.value = 0 },
        text = { connectionTabText() },
    )
    val one = tabState.value == 1
    Tab(
        selected = one,
        onClick = { tabState.value = 1 },
        text = { accountTabText() },
    )
}
