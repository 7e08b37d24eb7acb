package com.renvovel.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun appSetProxyLogging(engine: SingBoxEngine, log: SnapshotStateList<String>) {
    val port = engine.socksPort
    // Points the system proxy at the engine's SOCKS port and appends its messages to the log.
    setSystemProxy(port) { msg -> log.add(msg) }
}
