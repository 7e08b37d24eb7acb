/*
 * Passes the engine's socksPort to setSystemProxy, and each message it sends goes into log.
 */
package com.renvovel.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun appSetProxyLoggingOnRestart(engine: SingBoxEngine, log: SnapshotStateList<String>) {
    setSystemProxy(engine.socksPort) { msg -> log.add(msg) }
}
