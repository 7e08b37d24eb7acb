/*
 * Suspending alias that returns networkSignature() unchanged, with no extra logic.
 */
package com.renvovel.desktop

suspend fun netSignature(): String = networkSignature()
