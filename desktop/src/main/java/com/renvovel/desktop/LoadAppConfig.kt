package com.renvovel.desktop

import com.renvovel.core.billing.AppConfigResponse
import com.renvovel.desktop.paid.DesktopPaidClient

/** Конфиг приложения из биллинга. */
internal suspend fun loadAppConfig(c: DesktopPaidClient): AppConfigResponse = c.billing.appConfig()
