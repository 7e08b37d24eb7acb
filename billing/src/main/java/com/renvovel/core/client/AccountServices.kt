package com.renvovel.core.client

import com.renvovel.core.billing.AccountDeleteStartResponse
import com.renvovel.core.net.KtorFelsApi
import kotlinx.coroutines.CancellationException

/** Signs this device out: the server is told if it can be, the local token and cache go regardless. */
class LogoutService(private val api: KtorFelsApi, private val auth: AuthManager, private val store: EntitlementStore) {
    data class Result(val serverAcknowledged: Boolean)

    suspend fun perform(): Result {
        val acknowledged = try {
            auth.storedToken()?.let { api.logout(it) } ?: false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        auth.clear()
        store.clear()
        return Result(acknowledged)
    }
}

/** Account deletion, confirmed by the user in the browser; once done, the local token and cache go. */
class AccountDeletionService(private val api: KtorFelsApi, private val auth: AuthManager, private val store: EntitlementStore) {
    suspend fun start(): AccountDeleteStartResponse = api.accountDeleteStart(auth.token())

    /** "waiting", "done" or "expired". */
    suspend fun poll(): String = api.accountDeleteStatus(auth.token()).also {
        if (it == "done") {
            auth.clear()
            store.clear()
        }
    }
}
