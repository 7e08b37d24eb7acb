/*
 * Builds the config from a one-hop profile in SOCKS mode and in TUN mode, then parses the JSON
 * back and checks the inbound, the endpoint, the DNS servers and rules, the route rules and the
 * experimental block.
 */
package com.renvovel.core.config

import com.renvovel.core.model.Profile
import com.renvovel.core.model.ServerHop
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SingBoxConfigBuilderTest {
    private val hop = ServerHop.AmneziaWg("awg-DE", "vpn.test", 51820, "spk", "cpk", "10.66.0.2/32", 1280, 4, 40, 70, 15, 35, 1, 2, 3, 4)
    private val profile = Profile("de-1", "DE", listOf(hop), "10.66.0.1")

    private fun build(socksPort: Int?, ruDirect: Boolean, bootstrap: String, ruDns: String): JsonObject = Json.parseToJsonElement(
        SingBoxConfigBuilder.buildJsonString(profile, socksPort, "127.0.0.1:9090", "secret", ruDirect, "/res/geoip-ru.srs", "/tmp/cache.db", bootstrap, ruDns),
    ).jsonObject

    /**
     * Walks nested objects by key and returns the last key's primitive as text, so numbers compare
     * as strings, such as listen_port as "10808"; a missing key throws NullPointerException.
     */
    private fun JsonObject.at(vararg path: String): String = path.dropLast(1).fold(this) { o, k -> o[k]!!.jsonObject }[path.last()]!!.jsonPrimitive.content

    @Test
    fun socksModeListensLocallyAndSendsEverythingThroughTheHop() {
        // ruDns is passed here but has no effect, because with ruDirect false no DNS rules are
        // written.
        val c = build(10808, ruDirect = false, bootstrap = "local", ruDns = "dns-direct")
        val inbound = c["inbounds"]!!.jsonArray.single().jsonObject
        assertEquals(listOf("socks", "127.0.0.1", "10808"), listOf(inbound.at("type"), inbound.at("listen"), inbound.at("listen_port")))
        val endpoint = c["endpoints"]!!.jsonArray.single().jsonObject
        assertEquals("cpk", endpoint.at("private_key"))
        val peer = endpoint["peers"]!!.jsonArray.single().jsonObject
        assertEquals(listOf("vpn.test", "51820", "spk"), listOf(peer.at("address"), peer.at("port"), peer.at("public_key")))
        assertEquals("awg-DE", c.at("route", "final"))
        // Without ruDirect the route has no rule_set at all.
        assertNull(c["route"]!!.jsonObject["rule_set"])
        val servers = c["dns"]!!.jsonObject["servers"]!!.jsonArray.map { it.jsonObject }
        // The first DNS server points at profile.dns and is detoured through the only hop, which
        // is also the exit.
        assertEquals(listOf("10.66.0.1", "awg-DE"), listOf(servers[0].at("server"), servers[0].at("detour")))
        assertEquals(listOf("dns-direct", "local"), listOf(servers[1].at("tag"), servers[1].at("type")))
        assertEquals("127.0.0.1:9090", c.at("experimental", "clash_api", "external_controller"))
        assertEquals("/tmp/cache.db", c.at("experimental", "cache_file", "path"))
    }

    @Test
    fun tunModeWithRuDirectRoutesRuDirectAndResolvesItOnTheGivenServer() {
        // With no SOCKS port the builder writes a TUN inbound, and a bootstrap other than "local"
        // becomes a UDP server address.
        val c = build(null, ruDirect = true, bootstrap = "77.88.8.8", ruDns = "dns-0")
        assertEquals("tun", c["inbounds"]!!.jsonArray.single().jsonObject.at("type"))
        val ruleSet = c["route"]!!.jsonObject["rule_set"]!!.jsonArray.single().jsonObject
        assertEquals("/res/geoip-ru.srs", ruleSet.at("path"))
        val rules = c["route"]!!.jsonObject["rules"]!!.jsonArray.map { it.jsonObject }
        // ruDirect adds exactly one rule_set rule and one domain_suffix rule, and both go direct.
        assertEquals("direct", rules.single { it["rule_set"] != null }.at("outbound"))
        assertEquals("direct", rules.single { it["domain_suffix"] != null }.at("outbound"))
        // The .ru DNS rule uses the ruDns tag it was given, here the in-tunnel dns-0.
        assertEquals("dns-0", c["dns"]!!.jsonObject["rules"]!!.jsonArray.single().jsonObject.at("server"))
        assertEquals("77.88.8.8", c["dns"]!!.jsonObject["servers"]!!.jsonArray[1].jsonObject.at("server"))
    }
}
