package com.renvovel.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun appSetProxyLoggingOnRestart(engine: SingBoxEngine, log: SnapshotStateList<String>) {
    val port = engine.socksPort
    // Same SOCKS-port proxy setup as appSetProxyLogging, with messages appended to the log.
    setSystemProxy(port) { msg -> log.add(msg) }
}
