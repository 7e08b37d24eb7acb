/*
 * Suspending alias that returns networkSignature() as is, same as netSignature.
 */
package com.renvovel.desktop

suspend fun signature(): String = networkSignature()
