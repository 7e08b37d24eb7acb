/*
 * Refreshes the access decision through the gate, passing the current wall-clock time in
 * milliseconds.
 */
package com.renvovel.desktop

import com.renvovel.core.billing.AccessDecision
import com.renvovel.desktop.paid.DesktopPaidClient

private suspend fun refreshAccessCall(c: DesktopPaidClient): AccessDecision = c.gate.refresh(System.currentTimeMillis())
