package com.renvovel.desktop

import com.renvovel.core.billing.AccountDeleteStartResponse
import com.renvovel.desktop.paid.DesktopPaidClient

/**
 * Starts account deletion on the server.
 */
internal suspend fun startAccountDeleteRequest(client: DesktopPaidClient): AccountDeleteStartResponse =
    client.accountDeletion.start()
