/*
 * Builds one Ktor HTTP client and wires the core auth, entitlement, billing, connect, logout and
 * deletion services around it and the file-backed stores in one data directory. The companion's
 * create is the only way to build an instance, and it hands the same API, AuthManager and
 * entitlement store objects to every service that takes them.
 */
package com.renvovel.desktop.paid

import com.renvovel.core.client.AccountDeletionService
import com.renvovel.core.client.AuthManager
import com.renvovel.core.client.Clock
import com.renvovel.core.client.ConnectService
import com.renvovel.core.client.DefaultEntitlementGate
import com.renvovel.core.client.LogoutService
import com.renvovel.core.client.QrBillingProvider
import com.renvovel.core.client.RestEntitlementProvider
import com.renvovel.core.net.KtorFelsApi
import com.renvovel.core.net.ServerOrigin
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import java.io.File

/**
 * Desktop composition root for the shared paid/auth/billing core.
 *
 * Wires the shared services with desktop-specific pieces: the file-based device
 * identity, file-based token + entitlement stores, the JVM key generator, and the
 * canonical server origin.
 */
class DesktopPaidClient private constructor(
    private val http: HttpClient,
    val api: KtorFelsApi,
    val identity: DesktopDeviceIdentity,
    val auth: AuthManager,
    val gate: DefaultEntitlementGate,
    val billing: QrBillingProvider,
    val connect: ConnectService,
    val logout: LogoutService,
    val accountDeletion: AccountDeletionService,
) {
    /**
     * All services built by create share this client, so none of them can send requests after it
     * is closed.
     */
    fun close() = http.close()

    companion object {
        fun create(
            baseUrl: String,
            dir: File = PaidPaths.dataDir(),
            clock: Clock = Clock { System.currentTimeMillis() },
        ): DesktopPaidClient {
            // The canonical origin goes to AuthManager and ConnectService, while KtorFelsApi gets
            // the raw baseUrl.
            val origin = ServerOrigin.canonical(baseUrl)
            val http = HttpClient(CIO) {
                // Connecting may take up to 10 s, and a whole request or a pause between socket
                // reads up to 30 s each.
                install(HttpTimeout) {
                    connectTimeoutMillis = 10_000
                    requestTimeoutMillis = 30_000
                    socketTimeoutMillis = 30_000
                }
            }
            val api = KtorFelsApi(http, baseUrl)
            // Building the identity reads or creates device.seed and device.id in dir, so create
            // touches the disk.
            val identity = DesktopDeviceIdentity(dir)
            val auth = AuthManager(api, identity, DesktopTokenStore(dir), PaidPaths.platform(), origin)
            // The gate, LogoutService and AccountDeletionService all get this same store instance.
            val store = DesktopEntitlementStore(dir)
            val gate = DefaultEntitlementGate(RestEntitlementProvider(api, auth), store, clock)
            val billing = QrBillingProvider(api, auth)
            val connect = ConnectService(api, auth, DesktopWgKeyGen(), identity, origin)
            val logout = LogoutService(api, auth, store)
            val deletion = AccountDeletionService(api, auth, store)
            return DesktopPaidClient(http, api, identity, auth, gate, billing, connect, logout, deletion)
        }
    }
}
