package com.renvovel.core.billing

import com.renvovel.core.model.Profile
import com.renvovel.core.model.ServerHop

/**
 * Thin assembler: when access is allowed, composes a Profile with a single
 * AmneziaWg hop built from the given server params and the caller's
 * clientPrivateKey. profileId = ServerParams.serverId, name from caller.
 * Returns null when access is not allowed.
 */
object DefaultProfileAssembler : ProfileAssembler {
    override fun assemble(
        access: AccessDecision,
        server: ServerParams,
        clientPrivateKey: String,
        name: String,
    ): Profile? {
        // Denied access returns before the private key is used.
        if (!access.allowed) return null

        // The hop tag is derived only from the country code, so two servers in one country get the
        // same tag.
        val hop: ServerHop.AmneziaWg = server.toHop("awg-${server.countryCode}", clientPrivateKey)

        return Profile(
            server.serverId,
            name,
            listOf(hop),
            server.dns,
        )
    }
}
