/*
 * Thin suspend wrapper that forwards a referral code to the billing client's attachReferrer call.
 */
package com.renvovel.desktop

import com.renvovel.core.billing.AttachReferrerResponse
import com.renvovel.desktop.paid.DesktopPaidClient

internal suspend fun attachReferrerRequest(c: DesktopPaidClient, code: String): AttachReferrerResponse = c.billing.attachReferrer(code)
