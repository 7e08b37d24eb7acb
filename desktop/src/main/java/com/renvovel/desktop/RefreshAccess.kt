/*
 * Refreshes access through the client's gate, passing the current wall-clock time in milliseconds.
 */
package com.renvovel.desktop

import com.renvovel.core.billing.AccessDecision
import com.renvovel.desktop.paid.DesktopPaidClient

internal suspend fun refreshAccess(c: DesktopPaidClient): AccessDecision =
    c.gate.refresh(System.currentTimeMillis())
