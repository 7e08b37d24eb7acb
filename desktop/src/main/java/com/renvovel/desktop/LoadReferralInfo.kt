package com.renvovel.desktop

import com.renvovel.core.billing.ReferralInfoResponse
import com.renvovel.desktop.paid.DesktopPaidClient

/** Инфо о реферальной программе из биллинга. */
internal suspend fun loadReferralInfo(c: DesktopPaidClient): ReferralInfoResponse = c.billing.referralInfo()
