package com.renvovel.desktop

import java.io.File
import java.util.concurrent.TimeUnit

object MacHelper {
    const val LABEL = "ru.felsvpn.core"
    private const val PREFIX = "/Library/Application Support/FELSVPN"
    private val plistPath = File("/Library/LaunchDaemons/$LABEL.plist")
    private val corePath = File(PREFIX, "sing-box")
    private val helperPath = File(PREFIX, "helper.sh")
    private val runDir = File(PREFIX, "run")
    private val flagFile = File(runDir, "tunnel.on")
    private val configFile = File(runDir, "config.json")

    fun isInstalled(): Boolean =
        IS_MAC && plistPath.isFile && corePath.canExecute() && helperPath.isFile && runDir.isDirectory

    /** Служба стоит И пользователь может в неё писать (флаг/конфиг). */
    fun isUsable(): Boolean = isInstalled() && runDir.canWrite()

    /**
     * Ставит службу: копирует в приватный root-каталог ядро/скрипт/geoip/plist и бутстрапит демон.
     * Одна авторизация (admin-пароль) через osascript.
     */
    fun install(
        core: File, geoip: File?, helper: File, plist: File,
        onLog: (String) -> Unit,
    ): Boolean {
        if (!IS_MAC) return false
        if (!core.isFile || !helper.isFile || !plist.isFile) {
            onLog("не найдены файлы для установки службы (ядро/скрипт/plist)")
            return false
        }
        val user = System.getProperty("user.name") ?: return false
        // If geoip is missing or is not a file, this step becomes an empty string and is skipped.
        val geoipInstall = geoip?.takeIf { it.isFile }?.let {
            "install -m 644 -o root -g wheel ${shellQuote(it.absolutePath)} '$PREFIX/geoip-ru.srs'; "
        } ?: ""
        val cmd = buildString {
            append("mkdir -p '$PREFIX' '$PREFIX/run'; ")
            // PREFIX и helper.sh — ТОЛЬКО root: иначе непривилегированный процесс мог бы подменить
            // helper.sh и получить root. run/ — от пользователя (в него пишется флаг/конфиг).
            append("chown root:wheel '$PREFIX'; chmod 755 '$PREFIX'; ")
            // run/ belongs to the current user, so start and stop can write the flag and config
            // later without a password.
            append("chown ${shellQuote("$user:staff")} '$PREFIX/run'; chmod 755 '$PREFIX/run'; ")
            append("install -m 755 -o root -g wheel ${shellQuote(core.absolutePath)} '$PREFIX/sing-box'; ")
            // Ad-hoc подпись ядра (без цифрового подписанта).
            append("codesign --force --sign - '$PREFIX/sing-box' 2>/dev/null; ")
            append("install -m 755 -o root -g wheel ${shellQuote(helper.absolutePath)} '$PREFIX/helper.sh'; ")
            append(geoipInstall)
            append("install -m 644 -o root -g wheel ${shellQuote(plist.absolutePath)} '${plistPath.absolutePath}'; ")
            // Убираем карантин у установленной папки, чтобы Gatekeeper не блокировал запуск ядра.
            append("xattr -dr com.apple.quarantine '$PREFIX' 2>/dev/null; ")
            // Unloading first lets a reinstall replace a job that is already loaded. The error is
            // discarded because on a first install nothing is loaded.
            append("launchctl bootout system '${plistPath.absolutePath}' 2>/dev/null; ")
            append("launchctl bootstrap system '${plistPath.absolutePath}'")
        }
        onLog("установка службы полного туннеля — введите пароль macOS (один раз)…")
        val ok = runOsascript(cmd, 180, onLog)
        // A zero exit code alone is not trusted. All installed files must also be present.
        return if (ok && isInstalled()) {
            onLog("служба установлена: пароль при подключении больше не потребуется")
            true
        } else {
            if (ok) onLog("служба установлена не полностью — проверьте $PREFIX")
            false
        }
    }

    /** Заключает строку в одинарные кавычки для shell, экранируя вложенные кавычки. */
    private fun shellQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    fun uninstall(onLog: (String) -> Unit): Boolean {
        if (!IS_MAC) return false
        // The flag and config are removed before the daemon is unloaded.
        stop()
        val cmd = "launchctl bootout system '${plistPath.absolutePath}' 2>/dev/null; " +
            "rm -f '${plistPath.absolutePath}'; rm -rf '$PREFIX'"
        onLog("удаление службы — введите пароль macOS…")
        val ok = runOsascript(cmd, 120, onLog)
        if (ok) onLog("служба удалена: полный туннель снова будет спрашивать пароль")
        return ok
    }

    /** Запускает полный туннель через службу: пишет конфиг и поднимает флаг (без пароля). */
    fun start(config: String, onLog: (String) -> Unit): Boolean {
        if (!isUsable()) return false
        return runCatching {
            configFile.writeText(config)
            runCatching { // секреты — только владельцу
                // Read access is first removed for everyone and then granted back to the owner
                // only. Reversing the two calls would leave the file readable by all.
                configFile.setReadable(false, false); configFile.setReadable(true, true)
            }
            // The config is written first, so the flag never appears while the config is missing.
            flagFile.writeText("on") // флаг для демона службы
            onLog("полный туннель включён через службу (без пароля)")
            true
        }.getOrElse {
            onLog("не удалось передать конфиг службе: ${it.message}")
            false
        }
    }

    fun stop() {
        // The flag is removed before the config, the reverse of start, so the flag never points at
        // a config that is already gone.
        runCatching { flagFile.delete() } // снимаем флаг для демона службы
        runCatching { configFile.delete() }
    }

    /** Жив ли демон службы (launchd-джоб загружен и запущен).
     *  Через `launchctl print system/<label>` (без sudo). */
    fun isRunning(): Boolean = runCatching {
        val p = ProcessBuilder("/bin/launchctl", "print", "system/$LABEL")
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        // The output is read to the end before waiting, so a full output pipe cannot stall
        // launchctl. The timeout only starts counting after the output closes.
        if (!p.waitFor(5, TimeUnit.SECONDS)) { p.destroyForcibly(); false }
        else p.exitValue() == 0 && out.contains("state = running")
    }.getOrDefault(false)

    private fun runOsascript(script: String, timeoutSec: Long, onLog: (String) -> Unit): Boolean {
        return runCatching {
            // Экранируем для вставки в AppleScript-строку.
            val esc = script.replace("\\", "\\\\").replace("\"", "\\\"")
            val osa = "do shell script \"$esc\" with administrator privileges"
            val p = ProcessBuilder("osascript", "-e", osa).redirectErrorStream(true).start()
            if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
                p.destroyForcibly()
                onLog("установка не завершилась за ${timeoutSec}с")
                // This returns from runOsascript itself, not only from the runCatching block.
                return false
            }
            val out = p.inputStream.bufferedReader().readText().trim()
            if (p.exitValue() != 0) {
                // Output containing -128 is reported as a cancellation by the user.
                val why = if (out.contains("-128")) "отменено пользователем" else "не удалось: ${out.ifBlank { "код ${p.exitValue()}" }}"
                onLog(why); false
            } else true
        }.getOrElse {
            onLog("не удалось запустить osascript: ${it.message}")
            false
        }
    }
}
