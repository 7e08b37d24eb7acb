/*
 * Checks liveness from the last tun flag and the engine's SOCKS port.
 */
package com.renvovel.desktop

import androidx.compose.runtime.MutableState

suspend fun engineAlive(engine: SingBoxEngine, lastTun: MutableState<Boolean>): Boolean = probeAlive(lastTun.value, engine.socksPort)
