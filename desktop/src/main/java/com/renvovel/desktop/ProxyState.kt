package com.renvovel.desktop

/**
 * State of the interception proxy: none running, ours running, or a foreign one.
 */
internal enum class ProxyState { NONE, OURS, FOREIGN }
