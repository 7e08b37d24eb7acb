package com.renvovel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renvovel.core.model.Profile
import com.renvovel.core.model.ServerHop
import java.io.File
import java.net.InetAddress

private const val RULE = "FELSVPN-KS"
private const val PF_ANCHOR = "com.apple/250.FelsVpn"

/** The pf rules in force (macOS); its presence means the kill switch is on. */
private val pfRules = File(TMP_DIR, "felsvpn-killswitch.conf")

/**
 * With the kill switch on, only the tunnel's server, loopback and the LAN stay reachable: Windows
 * firewall (netsh advfirewall) or a pf anchor on macOS. The core itself may go out too when it
 * carries the TUN or sends RU traffic direct.
 */
fun applyKillSwitchIfNeeded(log: SnapshotStateList<String>, killSwitch: MutableState<Boolean>, profile: Profile, tun: Boolean, ru: Boolean) {
    if (!killSwitch.value) return
    val servers = profile.hops.filterIsInstance<ServerHop.AmneziaWg>()
        .flatMap { hop -> runCatching { InetAddress.getAllByName(hop.host).toList() }.getOrDefault(emptyList()) }
        .map { it.hostAddress }.distinct()
    if (servers.isEmpty()) {
        log.add("kill switch: адрес сервера не определён — не включаю"); return
    }
    val ok = if (IS_MAC) {
        pfRules.writeText(buildString {
            appendLine("block drop out all")
            appendLine("pass out quick on lo0 all")
            appendLine("pass out quick to { 10.0.0.0/8 172.16.0.0/12 192.168.0.0/16 169.254.0.0/16 }")
            servers.forEach { appendLine("pass out quick to $it") }
            if (tun) appendLine("pass out quick on utun+ all")
        })
        if (ru) log.add("kill switch: на macOS прямой РФ-трафик тоже блокируется")
        runCommand("osascript", "-e", "do shell script \"pfctl -a $PF_ANCHOR -f '${pfRules.path}' && pfctl -E\" with administrator privileges").first == 0
    } else {
        val rules = listOf("remoteip=${servers.joinToString(",")}", "remoteip=127.0.0.1,LocalSubnet") +
            if (tun || ru) listOf("program=$SINGBOX_EXE") else emptyList()
        rules.all { runCommand("netsh", "advfirewall", "firewall", "add", "rule", "name=$RULE", "dir=out", "action=allow", it).first == 0 } &&
            runCommand("netsh", "advfirewall", "set", "allprofiles", "firewallpolicy", "blockinbound,blockoutbound").first == 0
    }
    log.add(if (ok) "kill switch включён: открыт только сервер ${servers.joinToString()}" else "kill switch не включился")
}

/** Takes the kill switch down, if it is up. */
fun killSwitchRemove(verbose: Boolean = false, onLog: (String) -> Unit = {}) {
    val removed = if (IS_MAC) {
        pfRules.exists() && runCommand("osascript", "-e", "do shell script \"pfctl -a $PF_ANCHOR -F all\" with administrator privileges").first == 0 &&
            pfRules.delete()
    } else {
        runCommand("netsh", "advfirewall", "firewall", "delete", "rule", "name=$RULE").first == 0 &&
            runCommand("netsh", "advfirewall", "set", "allprofiles", "firewallpolicy", "blockinbound,allowoutbound").first == 0
    }
    if (verbose) onLog(if (removed) "kill switch снят" else "kill switch не был включён")
}
