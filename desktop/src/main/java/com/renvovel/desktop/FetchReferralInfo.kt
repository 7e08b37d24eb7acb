/*
 * Suspend wrapper that fetches the user's referral info from the billing client.
 */
package com.renvovel.desktop

import com.renvovel.core.billing.ReferralInfoResponse
import com.renvovel.desktop.paid.DesktopPaidClient

internal suspend fun fetchReferralInfo(c: DesktopPaidClient): ReferralInfoResponse = c.billing.referralInfo()
