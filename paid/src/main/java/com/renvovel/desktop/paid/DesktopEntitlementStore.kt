/*
 * Keeps one EntitlementCache as JSON in entitlement.json under the given directory; every read,
 * write and delete failure is swallowed instead of reaching the caller.
 */
package com.renvovel.desktop.paid

import com.renvovel.core.billing.EntitlementCache
import com.renvovel.core.client.EntitlementStore
import com.renvovel.core.net.felsJson
import java.io.File

/**
 * File-backed [EntitlementStore]; the cache is a small JSON blob in a single file.
 */
class DesktopEntitlementStore(dir: File) : EntitlementStore {

    private val f = File(dir, "entitlement.json")

    override fun load(): EntitlementCache? {
        // A missing file, an unreadable file or text that does not decode as an EntitlementCache
        // all come back as null.
        return runCatching {
            if (!f.exists()) return null
            felsJson.decodeFromString(EntitlementCache.serializer(), f.readText())
        }.getOrNull()
    }

    override fun save(cache: EntitlementCache) {
        runCatching {
            f.writeText(felsJson.encodeToString(EntitlementCache.serializer(), cache))
        }
    }

    override fun clear() {
        runCatching { f.delete() }
    }
}
