package com.renvovel.core.profile

/** Clean-up of what the user pastes into the manual profile fields. */
object Profiles {
    /** The key alone, also out of a pasted WireGuard `PrivateKey = …` line. */
    fun extractPrivateKey(text: String): String {
        val line = text.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("PrivateKey", ignoreCase = true) }
        return (line?.substringAfter('=') ?: text).trim()
    }

    /** Trimmed; a bare IPv4 address gets `/32`. */
    fun normalizeAddress(text: String): String {
        val a = text.trim()
        return if (Regex("""\d{1,3}(\.\d{1,3}){3}""").matches(a)) "$a/32" else a
    }
}
