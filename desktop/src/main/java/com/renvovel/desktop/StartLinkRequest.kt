package com.renvovel.desktop

import com.renvovel.core.billing.LinkStartResponse
import com.renvovel.desktop.paid.DesktopPaidClient

/**
 * Requests a new link code from the billing provider.
 */
internal suspend fun startLinkRequest(client: DesktopPaidClient): LinkStartResponse =
    client.billing.linkStart()
