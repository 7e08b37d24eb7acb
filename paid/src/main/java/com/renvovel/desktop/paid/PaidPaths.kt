package com.renvovel.desktop.paid

import java.io.File

/**
 * Resolves the per-user private data directory for the desktop paid client:
 * `%APPDATA%\FELSVPN` (or `~/FELSVPN`) on Windows, `~/.felsvpn` elsewhere.
 */
object PaidPaths {
    fun dataDir(): File {
        val os = System.getProperty("os.name") ?: ""
        val dir = when {
            os.startsWith("Windows", ignoreCase = true) -> File(
                System.getenv("APPDATA")?.takeIf { it.isNotBlank() }
                    ?: System.getProperty("user.home"),
                "FELSVPN",
            )
            else -> File(System.getProperty("user.home"), ".felsvpn")
        }
        // The result of mkdirs is not checked, so the directory may still be missing.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun platform(): String {
        val os = System.getProperty("os.name") ?: ""
        // Every non-Windows system, including Linux, reports "macos".
        return if (os.startsWith("Windows", ignoreCase = true)) "windows" else "macos"
    }
}
