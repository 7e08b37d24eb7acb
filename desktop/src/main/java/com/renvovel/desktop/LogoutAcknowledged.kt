package com.renvovel.desktop

import com.renvovel.desktop.paid.DesktopPaidClient

/**
 * Выполняет выход и возвращает, подтвердил ли его сервер (`serverAcknowledged`).
 */
internal suspend fun logoutAcknowledged(c: DesktopPaidClient): Boolean = c.logout.perform().serverAcknowledged
