package com.renvovel.desktop.paid

import com.renvovel.core.client.TokenStore
import java.io.File

/**
 * File-backed [TokenStore]; the token is kept in a single file.
 */
class DesktopTokenStore(dir: File) : TokenStore {

    private val f = File(dir, "token")

    override fun token(): String? {
        if (!f.exists()) return null
        // The token is trimmed on read but saved as given. A blank file reads as no token.
        return f.readText().trim().takeIf { it.isNotEmpty() }
    }

    override fun save(token: String) {
        // Unlike clear, write errors propagate to the caller. The file is made owner-only, as the
        // device seed is, before the token goes in.
        f.createNewFile()
        restrictToOwner(f)
        f.writeText(token)
    }

    override fun clear() {
        runCatching { f.delete() }
    }
}
