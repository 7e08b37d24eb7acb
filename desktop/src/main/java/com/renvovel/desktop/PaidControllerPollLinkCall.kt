/*
 * Fetches the link status for a code through the client's billing service.
 */
package com.renvovel.desktop

import com.renvovel.core.billing.LinkStatusResponse
import com.renvovel.desktop.paid.DesktopPaidClient

private suspend fun pollLinkCall(
    c: DesktopPaidClient,
    code: String,
): LinkStatusResponse = c.billing.linkStatus(code)
