package com.renvovel.desktop

import androidx.compose.ui.graphics.Color

/**
 * Дизайн-токены настольной версии — палитра тёмной темы.
 */
object Brand {
    // Фоны и поверхности
    val base = Color(0xFF060C18)
    /**
     * surface and surface2 get progressively lighter than base, so nested panels stand out as
     * raised layers.
     */
    val surface = Color(0xFF0D1A33)
    val surface2 = Color(0xFF14264A)
    val line = Color(0xFF233D68)

    // Текст
    val ink = Color(0xFFE9F0FA)
    val inkMuted = Color(0xFF9DB2D1)
    val inkFaint = Color(0xFF6C82A6)

    // Акцент
    val brand = Color(0xFF2F96EC)
    val brandBright = Color(0xFF7CC9F5)

    // Статусы
    val ok = Color(0xFF34D399)
    val warn = Color(0xFFFBBF24)
    val bad = Color(0xFFF87171)

    // Фиксированные тёмные подложки для статусов
    val warnSurface = Color(0xFF3A2E12)
    val okSurface = Color(0xFF0E2A22)
    val badSurface = Color(0xFF33191C)
}
