package com.renvovel.desktop

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Desktop: минимальная проверка обновления.
 * Текущая версия берётся из JVM-свойства -Dfreeflow.version; если его нет
 * или оно пустое — проверка не выполняется (null).
 *
 * Читает platforms.<ПЛАТФОРМА> из manifest.json (version, latestUrl, sizeBytes).
 * Подписи и авто-замены нет — возвращается только latestUrl.
 */
object DesktopUpdate {

    const val MANIFEST_URL = "https://updates.example/downloads/manifest.json"

    private val PLATFORM = if (IS_MAC) "macos" else "windows"

    private val json = Json { ignoreUnknownKeys = true }

    data class Available(val version: String, val sizeBytes: Long, val url: String)

    // Версия приложения из JVM-свойства; пустая строка считается отсутствием версии.
    fun currentVersion(): String? =
        System.getProperty("freeflow.version")?.trim()?.takeIf { it.isNotEmpty() }

    // Без своей версии — null. Любой сбой (таймаут, битый json, нет ключа) = null.
    suspend fun check(manifestUrl: String = System.getProperty("freeflow.manifestUrl") ?: MANIFEST_URL): Available? = withContext(Dispatchers.IO) {
        try {
            // Checked before fetching, so no network request is made when the version property is
            // absent.
            val current = currentVersion() ?: return@withContext null
            val body = fetch(manifestUrl) ?: return@withContext null
            // A non-object value makes jsonObject throw; the catch below turns that into null.
            val platforms = json.parseToJsonElement(body).jsonObject["platforms"] ?: return@withContext null
            val plat = platforms.jsonObject[PLATFORM]?.jsonObject ?: return@withContext null

            val latest = plat["version"]?.jsonPrimitive?.content.orEmpty()
            val url = plat["latestUrl"]?.jsonPrimitive?.content.orEmpty()
            // A missing or non-numeric sizeBytes becomes 0 and does not block the offer.
            val size = plat["sizeBytes"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
            if (latest.isEmpty() || url.isEmpty()) return@withContext null
            if (!isNewerVersion(latest, current)) return@withContext null
            // Equality only, so a later release than the skipped one is offered again.
            if (DesktopProfileStore.skippedVersion() == latest) return@withContext null

            Available(latest, size, url)
        } catch (_: Throwable) {
            null
        }
    }

    // GET с таймаутами 8с. null при любом ответе != 200.
    private fun fetch(url: String): String? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 8_000
            requestMethod = "GET"
            setRequestProperty("Cache-Control", "no-cache")
        }
        return try {
            // Any status other than 200, including redirects, yields null.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs even if responseCode throws, so the connection is always released.
            conn.disconnect()
        }
    }
}
