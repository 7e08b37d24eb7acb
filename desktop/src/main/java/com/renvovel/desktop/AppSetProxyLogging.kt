/*
 * Calls setSystemProxy with the engine's SOCKS port and adds each reported message to log.
 */
package com.renvovel.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun appSetProxyLogging(engine: SingBoxEngine, log: SnapshotStateList<String>) {
    setSystemProxy(engine.socksPort) { msg -> log.add(msg) }
}
