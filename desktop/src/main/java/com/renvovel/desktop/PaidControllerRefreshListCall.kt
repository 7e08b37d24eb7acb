/*
 * Loads the country list from the client's API service.
 */
package com.renvovel.desktop

import com.renvovel.core.billing.Country
import com.renvovel.desktop.paid.DesktopPaidClient

private suspend fun refreshListCall(c: DesktopPaidClient): List<Country> = c.api.countries()
