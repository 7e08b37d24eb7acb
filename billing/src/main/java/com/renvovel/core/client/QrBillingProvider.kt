package com.renvovel.core.client

import com.renvovel.core.billing.LinkStatusResponse
import com.renvovel.core.net.KtorFelsApi

/** Account calls: access codes, device linking (confirmed in the browser), devices and referrals. */
class QrBillingProvider(private val api: KtorFelsApi, private val auth: AuthManager) {
    suspend fun redeem(code: String) = api.redeem(auth.token(), code)

    suspend fun linkStart() = api.linkStart(auth.token())

    /** A confirmed link hands this device the linked account's token, which replaces the old one. */
    suspend fun linkStatus(code: String): LinkStatusResponse =
        api.linkStatus(auth.token(), code).also { r -> r.token?.let(auth::save) }

    suspend fun devices() = api.devices(auth.token())

    suspend fun revokeDevice(deviceId: String) = api.revokeDevice(auth.token(), deviceId)

    suspend fun referralInfo() = api.referralInfo(auth.token())

    suspend fun attachReferrer(code: String) = api.attachReferrer(auth.token(), code)

    suspend fun appConfig() = api.appConfig()
}
