/*
 * Clears the system proxy first, then asks the engine to stop.
 */
package com.renvovel.desktop

internal fun appStopEngineAlt(engine: SingBoxEngine) {
    clearSystemProxy()
    engine.requestStop()
}
