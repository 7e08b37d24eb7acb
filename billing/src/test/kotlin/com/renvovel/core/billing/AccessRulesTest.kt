/*
 * Checks the allowed rule against the current clock, and that DefaultProfileAssembler returns null
 * for an expired decision and a one-hop profile for a live one.
 */
package com.renvovel.core.billing

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AccessRulesTest {
    private val server = ServerParams("de-1", "DE", "10.66.0.1", "vpn.test", 51820, "spk", "10.66.0.2/32")

    @Test
    fun accessNeedsAnActiveSubscriptionThatHasNotExpired() {
        val now = System.currentTimeMillis()
        assertTrue(AccessDecision(true, now + 60_000).allowed)
        assertFalse(AccessDecision(true, now - 1).allowed)
        // A null expiry counts as 0, so it never allows access.
        assertFalse(AccessDecision(true, null).allowed)
        assertFalse(AccessDecision(false, now + 60_000).allowed)
        assertNull(DefaultProfileAssembler.assemble(AccessDecision(true, now - 1), server, "cpk", "DE"))
        val profile = assertNotNull(DefaultProfileAssembler.assemble(AccessDecision(true, now + 60_000), server, "cpk", "DE"))
        // The profile holds exactly one hop, equal to toHop with tag "awg-DE" and the same client
        // key.
        assertEquals(server.toHop("awg-DE", "cpk"), profile.hops.single())
    }
}
