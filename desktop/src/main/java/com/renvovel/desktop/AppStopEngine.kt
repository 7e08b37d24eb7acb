/*
 * Clears the system proxy before asking the engine to stop.
 */
package com.renvovel.desktop

internal fun appStopEngine(engine: SingBoxEngine) {
    clearSystemProxy()
    engine.requestStop()
}
