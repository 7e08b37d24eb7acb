package com.renvovel.desktop

import androidx.compose.ui.graphics.Color

/** Status styling: dot and fill colors plus title and subtitle text. */
internal data class StatusLook(val dot: Color, val fill: Color, val title: String, val sub: String)
