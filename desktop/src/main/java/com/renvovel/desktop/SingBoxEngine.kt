package com.renvovel.desktop

import com.renvovel.core.config.SingBoxConfigBuilder
import com.renvovel.core.model.Profile
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/** Управляет запуском/остановкой ядра sing-box по конфигу из [SingBoxConfigBuilder]. */
class SingBoxEngine(private val onLog: (String) -> Unit) {
    /** Номер поколения старта: [requestStop] его увеличивает. [start] после запуска сверяется:
     * если за это время пришла остановка — гасит только что поднятое ядро сам. */
    private val generation = AtomicLong(0L)

    /** Попросить остановку извне: увеличивает поколение, чтобы идущий [start] увидел
     * заказ на гашение. */
    fun requestStop() {
        // Bump first: a start() still launching compares its generation afterwards and stops the
        // core it just raised, even if this stop() ran before the process existed.
        generation.incrementAndGet()
        stop()
    }

    @Volatile private var process: Process? = null
    @Volatile private var viaHelper = false      // macOS: ядро поднято вспомогательной службой
    @Volatile private var cfgFile: File? = null   // сгенерированный конфиг (удаляется в stop)
    @Volatile private var stagedDir: File? = null // tmp-копия ядра (macOS)
    @Volatile var socksPort: Int = 10808          // фактический порт SOCKS после запуска
        private set
    @Volatile var clashPort: Int = 9090           // фактический порт clash_api после запуска
        private set

    /**
     * Stops the core when the JVM exits.
     */
    init {
        // При выходе из приложения ядро не должно остаться висеть.
        Runtime.getRuntime().addShutdownHook(Thread { runCatching { stop() } })
    }

    /**
     * Counts all three launch modes: a child process, the root core started through osascript, and
     * the helper.
     */
    val running: Boolean
        get() = process?.isAlive == true || macTunPid != null || (viaHelper && MacHelper.isRunning())

    /**
     * @param fullTunnel true — полный туннель на всю ОС (TUN), иначе локальный SOCKS на 127.0.0.1.
     * @param ruDirect прямое подключение для российских адресов (geoip-ru), остальное через сервер.
     */
    fun start(profile: Profile, fullTunnel: Boolean, ruDirect: Boolean,
        allowPasswordPrompt: Boolean = true) {
        // Taking a new generation here means a requestStop(), or a later start(), arriving while
        // the core launches leaves myGen stale, and the check after launch shuts the core down.
        val myGen = generation.incrementAndGet()
        stop()
        // Set after stop(), because stop() clears activeEngine when it points at this engine.
        activeEngine = this
        if (!File(SINGBOX_EXE).exists()) {
            onLog("ОШИБКА: не найдено ядро $SINGBOX_EXE"); return
        }
        // Если стандартные порты заняты — берём свободные.
        clashPort = pickFreePort(9090)
        // In TUN mode socksPort is not passed to the config builder, so 10808 is only a reported
        // value there.
        socksPort = if (fullTunnel) 10808 else pickFreePort(10808)
        if (clashPort != 9090) onLog("clash_api: порт 9090 занят — использую $clashPort")
        if (!fullTunnel && socksPort != 10808) onLog("SOCKS: порт 10808 занят — использую $socksPort")
        // Кэш ядра — в tmpdir.
        val cacheFile = File(TMP_DIR, "felsvpn-cache.db").absolutePath
        // РФ-домены: в TUN-режиме резолвятся через туннель (dns-0), иначе — через dns-direct.
        // Бутстрап dns-direct в TUN-режиме — первый системный DNS-сервер.
        val ruDns = if (fullTunnel) "dns-0" else "dns-direct"
        // Outside TUN the bootstrap is "local"; in TUN the first system DNS server is used, with a
        // fixed address when none is found.
        val bootstrapHost = if (fullTunnel) underlyingDnsServers().firstOrNull() ?: "77.88.8.8" else "local"
        if (fullTunnel) onLog("DNS РУ-доменов: через туннель (dns-0); бутстрап dns-direct: $bootstrapHost")
        val json = if (fullTunnel) {
            SingBoxConfigBuilder.buildJsonString(profile,
                clashApiAddr = "127.0.0.1:$clashPort", clashSecret = "felsvpn-local",
                ruDirect = ruDirect, geoipRuPath = GEOIP_RU_PATH,
                cacheFilePath = cacheFile, bootstrapHost = bootstrapHost,
                ruDns = ruDns)
        } else {
            SingBoxConfigBuilder.buildJsonString(profile, socksPort = socksPort,
                clashApiAddr = "127.0.0.1:$clashPort", clashSecret = "felsvpn-local",
                ruDirect = ruDirect, geoipRuPath = GEOIP_RU_PATH,
                cacheFilePath = cacheFile, bootstrapHost = bootstrapHost,
                ruDns = ruDns)
        }
        // deleteOnExit is only a fallback; stop() deletes the file earlier.
        val cfg = File.createTempFile("felsvpn-", ".json").apply { writeText(json); deleteOnExit() }
        cfgFile = cfg
        onLog("режим: ${if (fullTunnel) "полный туннель (TUN)" else "SOCKS-прокси"}")
        onLog("конфиг: ${cfg.absolutePath}")

        if (IS_MAC && fullTunnel) {
            startMacTun(cfg, allowPasswordPrompt)
        } else {
            startNormal(cfg)
        }
        // The launch can block for a long time (the password dialog), so a stop may arrive
        // meanwhile.
        if (myGen != generation.get()) {
            onLog(">>> старт отменён параллельной остановкой — гашу ядро")
            stop()
        }
    }

    private fun startNormal(cfg: File) {
        val exe = if (IS_MAC) stageMacCore() ?: run {
            onLog("ОШИБКА: не удалось подготовить ядро (chmod +x / ad-hoc codesign).")
            process = null
            return
        } else SINGBOX_EXE
        onLog("запуск: $exe run -c <cfg>")
        val p = try {
            ProcessBuilder(exe, "run", "-c", cfg.absolutePath)
                .directory(SINGBOX_DIR)   // cwd = папка ядра
                .redirectErrorStream(true)
                .start()
        } catch (e: IOException) {
            // Антивирус может вычистить ядро или SmartScreen отклонить запуск —
            // не роняем поток тихой ошибкой, а объясняем, что делать.
            onLog("ОШИБКА запуска ядра: ${e.message}")
            onLog("Возможно, антивирус или SmartScreen блокирует ядро — добавьте $CORE_NAME в исключения.")
            process = null
            return
        }
        process = p
        thread(isDaemon = true) {
            // runCatching keeps the thread alive when destroy() closes the stream; exitValue()
            // throws if the process has not exited, which logs as null.
            runCatching { p.inputStream.bufferedReader().forEachLine { onLog(it) } }
            onLog("[sing-box завершился: код ${runCatching { p.exitValue() }.getOrNull()}]")
        }
    }

    @Volatile private var macTunPid: String? = null
    @Volatile private var stopFlagFile: File? = null
    @Volatile private var launcherFile: File? = null
    @Volatile private var tailing = false

    /**
     * macOS + полный туннель: ядро нужно под root. Один пароль (admin-диалог) → фоновый shell
     * стартует ядро и пишет его PID; лог ядра идёт в файл, который мы дочитываем в UI.
     *
     * Сначала пробуем поднять через установленную [MacHelper]-службу — тогда админ-диалог не нужен
     * вообще. Если служба недоступна или не приняла конфиг — прежний путь через osascript.
     */
    private fun startMacTun(cfg: File, allowPasswordPrompt: Boolean = true) {
        if (MacHelper.isUsable()) {
            // Конфиг передаётся службе; гасить ядро будет она же, а не osascript.
            val configJson = runCatching { cfg.readText() }.getOrDefault("")
            if (MacHelper.start(configJson, onLog)) {
                viaHelper = true
                return
            }
            onLog("служба не приняла конфиг — поднимаю ядро прежним путём")
        }
        // Дальше — osascript с запросом пароля; без участия пользователя его не показываем.
        if (!allowPasswordPrompt) {
            onLog("автоперезапуск: служба недоступна, а запрашивать пароль без участия человека нельзя")
            return
        }
        val staged = stageMacCore() ?: run {
            onLog("ОШИБКА: не удалось подготовить ядро для запуска под root."); return
        }
        val log = File.createTempFile("felsvpn-", ".log").apply { deleteOnExit() }
        val pidFile = File.createTempFile("felsvpn-", ".pid").apply { deleteOnExit() }
        val launcher = File.createTempFile("felsvpn-tun-", ".sh").apply { deleteOnExit() }
        launcherFile = launcher
        // Флаг остановки: процесс под root без пароля не остановить, поэтому сторож в скрипте
        // гасит ядро сам, когда появляется этот файл.
        val stopFlag = File.createTempFile("felsvpn-stop-", ".flag")
        // createTempFile only reserves a unique name; the file must not exist, since its existence
        // is the stop signal.
        stopFlag.delete()                 // появляется только когда попросят
        stopFlag.deleteOnExit()
        stopFlagFile = stopFlag
        val guiPid = ProcessHandle.current().pid()
        // Ядро стартует в фоне со stdin из /dev/null, его PID пишется в файл.
        // Сторож: пока живо приложение, живо ядро и нет файла-флага — ждёт; иначе
        // шлёт ядру TERM, а через 3 с — KILL.
        launcher.writeText("""
            #!/bin/sh
            '$staged' run -c '${cfg.absolutePath}' < /dev/null >> '${log.absolutePath}' 2>&1 &
            corepid=${'$'}!
            echo ${'$'}corepid > '${pidFile.absolutePath}'
            ( while kill -0 $guiPid 2>/dev/null; do
                kill -0 ${'$'}corepid 2>/dev/null || exit 0
                [ -f '${stopFlag.absolutePath}' ] && break
                sleep 1
              done
              kill -TERM ${'$'}corepid 2>/dev/null
              sleep 3
              kill -KILL ${'$'}corepid 2>/dev/null ) < /dev/null > /dev/null 2>&1 &
        """.trimIndent() + "\n")
        // Запуск скрипта с правами администратора через osascript.
        val adminCmd = """do shell script "sh '${launcher.absolutePath}'" with administrator privileges"""
        onLog("запуск ядра с правами администратора — введите пароль macOS…")
        // Output is read to the end before waitFor so a full pipe cannot block osascript; this
        // waits until the dialog is answered.
        val (code, out) = try {
            val p = ProcessBuilder("osascript", "-e", adminCmd).redirectErrorStream(true).start()
            val text = p.inputStream.bufferedReader().readText()
            p.waitFor() to text
        } catch (e: IOException) {
            onLog("ОШИБКА запуска ядра через osascript: ${e.message}")
            process = null
            return
        }
        if (code != 0) {
            // Blank output on a nonzero exit is reported as a cancelled dialog.
            onLog("не удалось запустить с админ-правами: ${out.ifBlank { "отменено" }}"); return
        }
        // PID ядра, чтобы гасить его же при stop()
        Thread.sleep(400)
        macTunPid = pidFile.takeIf { it.exists() }?.readText()?.trim().takeIf { !it.isNullOrBlank() }
        onLog("ядро запущено под root (pid=${macTunPid ?: "?"})")
        tailing = true
        thread(isDaemon = true) { tail(log) }
    }

    /** Копирует ядро в tmp, выставляет +x и ad-hoc подписывает. */
    private fun stageMacCore(): String? = runCatching {
        // stagedDir is set right away so stop() removes the directory even if a later step throws.
        val dir = Files.createTempDirectory("felsvpn-core-").toFile(); stagedDir = dir
        val dst = File(dir, "sing-box-awg")
        File(SINGBOX_EXE).copyTo(dst, overwrite = true)
        ProcessBuilder("chmod", "+x", dst.absolutePath).start().waitFor()
        ProcessBuilder("codesign", "--force", "--sign", "-", dst.absolutePath)
            .redirectErrorStream(true).start().waitFor()
        // Null only when a step throws.
        dst.absolutePath
    }.getOrNull()

    /** Дочитывает лог root-ядра и выводит новые строки в UI, пока процесс не остановят. */
    private fun tail(f: File) {
        // pos is a byte offset into the log, so each pass reads only what was appended since the
        // last one.
        var pos = 0L
        while (tailing) {
            runCatching {
                if (f.length() > pos) {
                    RandomAccessFile(f, "r").use { raf ->
                        raf.seek(pos)
                        val bytes = ByteArray((raf.length() - pos).toInt()).also { raf.readFully(it) }
                        // Only whole lines are shown, decoded as UTF-8; a half-written last line
                        // waits for the next pass.
                        val end = bytes.lastIndexOf('\n'.code.toByte()) + 1
                        String(bytes, 0, end, Charsets.UTF_8).lines().dropLast(1).forEach(onLog)
                        pos += end
                    }
                }
            }
            Thread.sleep(500)
        }
    }

    fun stop() {
        tailing = false
        // Обычный путь: ядро — наш дочерний процесс (macOS-TUN его не использует).
        process?.let {
            runCatching { it.destroy() }
            // At most about 5 s: 3 s for a graceful exit, then a forced kill with 2 s more.
            runCatching { if (!it.waitFor(3, TimeUnit.SECONDS)) { it.destroyForcibly(); it.waitFor(2, TimeUnit.SECONDS) } }
        }
        process = null
        if (viaHelper) {
            // Ядро гасит служба. Ждём до 10 с, пока она действительно остановит его.
            MacHelper.stop()
            // The helper is polled every 300 ms for up to 10 s.
            val deadline = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < deadline && MacHelper.isRunning()) Thread.sleep(300)
            if (MacHelper.isRunning()) onLog("служба не погасила ядро за 10с — " +
                "продолжаю, но перезапуск может не примениться")
            viaHelper = false
        }
        // В режиме TUN приложение процессом ядра не владеет — просим остановку через файл-флаг, а
        // убийство отдаём сторожу. Прямой osascript `kill` оставлен фолбэком: на случай,
        // если сторожа уже нет, а ядро осталось висеть с админ-правами.
        macTunPid?.let { pid ->
            val flag = stopFlagFile
            val asked = flag != null && runCatching { flag.writeText("stop") }.isSuccess
            if (asked) onLog("останавливаю root-ядро (pid=$pid)…")
            val pidNum = pid.toLongOrNull()
            // Starts as true, so if the flag cannot be written or the pid is not numeric, the code
            // goes straight to the osascript kill.
            var escalated = true
            if (asked && pidNum != null) {
                // Ждём сторожа (до ~12 с): эскалация через osascript — это запрос пароля.
                repeat(60) {
                    // return@repeat only ends this iteration; the remaining ones return before
                    // sleeping, so the loop finishes at once.
                    if (!ProcessHandle.of(pidNum).isPresent) { escalated = false; return@repeat }
                    Thread.sleep(200)
                }
                escalated = ProcessHandle.of(pidNum).isPresent
            }
            if (escalated) {
                onLog("сторож не погасил ядро — останавливаю через админ-права, " +
                    "при запросе введите пароль macOS…")
                runCatching {
                    val p = ProcessBuilder("osascript", "-e",
                        """do shell script "kill $pid || true" with administrator privileges""").start()
                    // Caps the wait for the password dialog at 90 s.
                    if (!p.waitFor(90, TimeUnit.SECONDS)) {
                        // Не ждём диалог бесконечно.
                        p.destroyForcibly()
                        onLog("root-ядро не подтвердило остановку за 90с — проверьте вручную (pid=$pid)")
                    }
                }.onFailure { e -> onLog("не удалось погасить root-ядро (pid=$pid) — возможно осталось живым: ${e.message}") }
            }
            // короткая пауза, чтобы ядро успело отпустить TUN
            Thread.sleep(200)
        }
        macTunPid = null
        stopFlagFile?.let { runCatching { it.delete() } }
        stopFlagFile = null
        cfgFile?.let { runCatching { it.delete() } }   // сгенерированный конфиг чистим на стопе
        cfgFile = null
        stagedDir?.let { runCatching { it.deleteRecursively() } }
        stagedDir = null
        launcherFile?.let { runCatching { it.delete() } }
        launcherFile = null
        // Cleared only if no newer engine has registered itself since.
        if (activeEngine === this) activeEngine = null
    }

}
