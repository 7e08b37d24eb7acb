package com.renvovel.desktop

import com.renvovel.desktop.paid.DesktopPaidClient

/**
 * Состояние удаления аккаунта, опрошенное у сервера.
 */
internal suspend fun pollDeleteState(c: DesktopPaidClient): String = c.accountDeletion.poll()
