package com.renvovel.desktop

import androidx.compose.runtime.MutableState

/** [measureLatencyMs] through the engine's SOCKS port, honouring the full-tunnel setting. */
internal fun appLatencyProbe(engine: SingBoxEngine, fullTunnel: MutableState<Boolean>): Long =
    measureLatencyMs(fullTunnel.value, engine.socksPort)
