package com.renvovel.desktop

import androidx.compose.runtime.MutableState
import com.renvovel.core.model.Profile
import kotlinx.coroutines.delay

// Starts the engine, then retries the exit IP lookup once a second, up to 15 times.
suspend fun ipPollOnRestart(engine: SingBoxEngine, lastProfile: MutableState<Profile?>, lastTun: MutableState<Boolean>, lastRu: MutableState<Boolean>): String? {
    // Throws when no profile is stored.
    engine.start(lastProfile.value!!, lastTun.value, lastRu.value, false)
    var found: String? = null
    repeat(15) {
        // Once found, later rounds skip the delay; null after about 15 tries.
        if (found == null) {
            delay(1000)
            if (engine.running) found = runCatching { exitIp(lastTun.value, engine.socksPort) }.getOrNull()
        }
    }
    return found
}
