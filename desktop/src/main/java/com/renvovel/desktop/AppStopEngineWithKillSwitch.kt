/*
 * Calls killSwitchRemove, then clearSystemProxy, then engine.requestStop, in that order.
 */
package com.renvovel.desktop

internal fun appStopEngineWithKillSwitch(engine: SingBoxEngine) {
    killSwitchRemove()
    clearSystemProxy()
    engine.requestStop()
}
