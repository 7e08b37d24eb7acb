/*
 * Sets the system-wide SOCKS proxy to a local port and clears it again by running shell commands
 * through runCommand. On macOS it runs networksetup once or twice per enabled network service. On
 * any other system it edits the current user's Internet Settings with reg. Setting reports success
 * or the first failure through onLog. Clearing only switches the proxy state off, so the stored
 * server address stays in place.
 */
package com.renvovel.desktop

private const val INTERNET_SETTINGS = """HKCU\Software\Microsoft\Windows\CurrentVersion\Internet Settings"""

/** macOS network services ("*" marks a disabled one), for networksetup. */
private fun macServices(): List<String> = runCommand("networksetup", "-listallnetworkservices").second
    .lines().drop(1).filter { it.isNotBlank() && !it.startsWith("*") }

/** Points the system proxy at our SOCKS port: Windows Internet Settings, or every macOS network service. */
fun setSystemProxy(port: Int, onLog: (String) -> Unit) {
    val results = if (IS_MAC) {
        // Each service adds two results, so two enabled services give four results to check below.
        macServices().flatMap { svc ->
            listOf(
                runCommand("networksetup", "-setsocksfirewallproxy", svc, "127.0.0.1", port.toString()),
                runCommand("networksetup", "-setsocksfirewallproxystate", svc, "on"),
            )
        }
    } else {
        listOf(
            runCommand("reg", "add", INTERNET_SETTINGS, "/v", "ProxyServer", "/t", "REG_SZ", "/d", "socks=127.0.0.1:$port", "/f"),
            runCommand("reg", "add", INTERNET_SETTINGS, "/v", "ProxyEnable", "/t", "REG_DWORD", "/d", "1", "/f"),
        )
    }
    // Every command has already run by this point. A result whose first value is nonzero counts as
    // failed, and only the first such result's second value is logged.
    val failed = results.firstOrNull { it.first != 0 }
    onLog(if (failed == null) "системный прокси: socks 127.0.0.1:$port" else "системный прокси не установлен: ${failed.second}")
}

/**
 * Reports nothing and ignores exit codes, unlike setSystemProxy.
 */
fun clearSystemProxy() {
    if (IS_MAC) macServices().forEach { runCommand("networksetup", "-setsocksfirewallproxystate", it, "off") }
    else runCommand("reg", "add", INTERNET_SETTINGS, "/v", "ProxyEnable", "/t", "REG_DWORD", "/d", "0", "/f")
}
