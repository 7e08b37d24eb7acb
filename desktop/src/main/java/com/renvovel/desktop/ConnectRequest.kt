/*
 * Starts a connection for a country by passing its code, Russian name and access decision to the
 * client's connect service.
 */
package com.renvovel.desktop

import com.renvovel.core.billing.AccessDecision
import com.renvovel.core.billing.Country
import com.renvovel.core.client.ConnectService
import com.renvovel.desktop.paid.DesktopPaidClient

internal suspend fun connectRequest(c: DesktopPaidClient, country: Country, a: AccessDecision): ConnectService.Result =
    c.connect.connect(country.code, country.nameRu, a)
