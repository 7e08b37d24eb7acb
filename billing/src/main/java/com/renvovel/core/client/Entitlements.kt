package com.renvovel.core.client

import com.renvovel.core.billing.AccessDecision
import com.renvovel.core.billing.EntitlementCache
import com.renvovel.core.net.FelsApiException
import com.renvovel.core.net.KtorFelsApi
import kotlinx.coroutines.CancellationException

/** Asks the server for this account's access. */
class RestEntitlementProvider(private val api: KtorFelsApi, private val auth: AuthManager) {
    suspend fun fetch(): AccessDecision = api.access(auth.token())
}

/**
 * Access as the app sees it: the server's answer, cached. When the server can't be reached the
 * cached answer stands in, but only while its access has not expired at `nowMs`.
 */
class DefaultEntitlementGate(
    private val provider: RestEntitlementProvider,
    private val store: EntitlementStore,
    private val clock: Clock,
) {
    suspend fun refresh(nowMs: Long): AccessDecision = try {
        provider.fetch().also { store.save(EntitlementCache(it, clock.nowMs())) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: FelsApiException) {
        // The server answered: its refusal stands, whatever the cache says.
        throw e
    } catch (e: Exception) {
        val cached = store.load()?.decision
        if (cached != null && (cached.expiresAtEpochMs ?: 0L) > nowMs) cached else throw e
    }
}
