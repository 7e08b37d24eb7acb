/*
 * Gets clashTotals for the engine's clashPort and returns that pair of longs.
 */
package com.renvovel.desktop

internal fun appClashTotals(engine: SingBoxEngine): Pair<Long, Long> =
    clashTotals(engine.clashPort)
