/*
 * Redeems a code through the client's billing service and returns the server's response.
 */
package com.renvovel.desktop

import com.renvovel.core.billing.RedeemResponse
import com.renvovel.desktop.paid.DesktopPaidClient

internal suspend fun redeemCall(
    c: DesktopPaidClient,
    code: String,
): RedeemResponse = c.billing.redeem(code)
