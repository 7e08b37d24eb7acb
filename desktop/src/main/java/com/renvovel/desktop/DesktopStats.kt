package com.renvovel.desktop

/** Скорости и объёмы трафика, задержка (по умолчанию -1). */
internal data class DesktopStats(
    val downBps: Long = 0,
    val upBps: Long = 0,
    val downTotal: Long = 0,
    val upTotal: Long = 0,
    val latencyMs: Long = -1,
)
