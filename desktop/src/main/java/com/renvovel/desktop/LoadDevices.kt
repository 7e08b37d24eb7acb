package com.renvovel.desktop

import com.renvovel.core.billing.DevicesResponse
import com.renvovel.desktop.paid.DesktopPaidClient

/** Список устройств аккаунта из биллинга. */
internal suspend fun loadDevices(c: DesktopPaidClient): DevicesResponse = c.billing.devices()
