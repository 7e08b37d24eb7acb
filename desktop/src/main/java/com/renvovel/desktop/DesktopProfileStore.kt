/*
 * Persists the desktop profile and settings as key/value pairs in one properties file. Every
 * getter re-reads the file and falls back to its default when the file or key is absent. Every
 * setter creates the directory, re-reads the whole file, changes one key and rewrites it all, so
 * the other keys are kept.
 */
package com.renvovel.desktop

import com.renvovel.core.profile.Profiles
import java.io.File
import java.util.Properties

/**
 * Хранение профиля настольной версии (.properties в APPDATA, иначе в домашнем каталоге).
 */
object DesktopProfileStore {
    /**
     * When the APPDATA variable is unset, the folder is placed under the user's home directory
     * instead.
     */
    private val dir = File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "FELSVPN")
    private val file = File(dir, "profile.properties")

    fun privateKey(): String = read().getProperty("privateKey", "").trim()
    fun address(): String = read().getProperty("address", "").trim()

    fun save(privateKey: String, address: String) {
        dir.mkdirs()
        val p = read()
        // The stored private key and address are whatever Profiles derives from the input, not the
        // raw strings passed in.
        p.setProperty("privateKey", Profiles.extractPrivateKey(privateKey))
        p.setProperty("address", Profiles.normalizeAddress(address))
        file.outputStream().use { p.store(it, "FreeFlow profile") }
    }

    /** .ru-трафик мимо туннеля. По умолчанию true. */
    fun ruDirect(): Boolean = read().getProperty("ruDirect", "true").toBoolean()

    fun setRuDirect(value: Boolean) {
        dir.mkdirs()
        val p = read()
        p.setProperty("ruDirect", value.toString())
        file.outputStream().use { p.store(it, "FreeFlow profile") }
    }

    /** Kill switch. По умолчанию false. */
    fun killSwitch(): Boolean = read().getProperty("killSwitch", "false").toBoolean()

    fun setKillSwitch(value: Boolean) {
        dir.mkdirs()
        val p = read()
        p.setProperty("killSwitch", value.toString())
        file.outputStream().use { p.store(it, "FreeFlow profile") }
    }

    /** Последний выбранный прокси ("" = не выбран). */
    fun savedProxy(): String = read().getProperty("savedProxy", "").trim()

    fun setSavedProxy(value: String) {
        dir.mkdirs()
        val p = read()
        // The value is stored as given; it is only trimmed when read back by savedProxy.
        p.setProperty("savedProxy", value)
        file.outputStream().use { p.store(it, "FreeFlow profile") }
    }

    /** Версия, от которой пользователь отказался ("" = ничего не отклонено). */
    fun skippedVersion(): String = read().getProperty("skippedVersion", "").trim()

    fun setSkippedVersion(value: String) {
        dir.mkdirs()
        val p = read()
        p.setProperty("skippedVersion", value.trim())
        file.outputStream().use { p.store(it, "FreeFlow profile") }
    }

    /** Адрес API ("" = пока не задан). */
    fun apiUrl(): String = read().getProperty("apiUrl", "").trim()

    fun setApiUrl(value: String) {
        dir.mkdirs()
        val p = read()
        p.setProperty("apiUrl", value.trim())
        file.outputStream().use { p.store(it, "FreeFlow profile") }
    }

    /**
     * A missing file yields empty Properties, which is how every getter reaches its default before
     * anything is saved.
     */
    private fun read(): Properties {
        val p = Properties()
        if (file.exists()) file.inputStream().use { p.load(it) }
        return p
    }
}
