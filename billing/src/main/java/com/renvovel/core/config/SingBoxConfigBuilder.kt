/*
 * Writes the sing-box JSON in one buildJsonObject pass: log, DNS servers and rules, one inbound,
 * one WireGuard endpoint per AmneziaWG hop, a direct outbound, routing, the clash API and the
 * cache file. Traffic that no direct rule matches ends at the last hop. ruDirect adds both the DNS
 * rule and the route rules for .ru names and Russian IPs.
 */
package com.renvovel.core.config

import com.renvovel.core.model.Profile
import com.renvovel.core.model.ServerHop
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The sing-box config for a [Profile]: a SOCKS inbound on 127.0.0.1:[socksPort], or a TUN inbound
 * when no port is given; each AmneziaWG hop a WireGuard endpoint (a later hop dialled through the
 * one before); DNS inside the tunnel (`dns-0`) and a direct resolver (`dns-direct`).
 */
object SingBoxConfigBuilder {
    private const val RU_RULE_SET = "geoip-ru"

    fun buildJsonString(
        profile: Profile,
        socksPort: Int? = null,
        clashApiAddr: String,
        clashSecret: String,
        ruDirect: Boolean,
        geoipRuPath: String,
        cacheFilePath: String,
        bootstrapHost: String,
        ruDns: String,
    ): String {
        // Only AmneziaWg hops are used, and the profile needs at least one; otherwise last() here
        // and first() in TUN mode throw.
        val hops = profile.hops.filterIsInstance<ServerHop.AmneziaWg>()
        val exit = hops.last().tag
        return buildJsonObject {
            putJsonObject("log") { put("level", "info"); put("timestamp", true) }
            putJsonObject("dns") {
                putJsonArray("servers") {
                    // The in-tunnel resolver is detoured through the exit hop, so its queries to
                    // profile.dns travel inside the tunnel.
                    addJsonObject { put("type", "udp"); put("tag", "dns-0"); put("server", profile.dns); put("detour", exit) }
                    addJsonObject {
                        if (bootstrapHost == "local") put("type", "local") else { put("type", "udp"); put("server", bootstrapHost) }
                        put("tag", "dns-direct")
                    }
                }
                // .ru names are resolved by the server whose tag is ruDns, so the caller must pass
                // a tag defined above, such as "dns-direct" or "dns-0".
                if (ruDirect) putJsonArray("rules") {
                    addJsonObject { putJsonArray("domain_suffix") { add("ru") }; put("server", ruDns) }
                }
                put("final", "dns-0")
            }
            putJsonArray("inbounds") {
                addJsonObject {
                    if (socksPort != null) {
                        put("type", "socks"); put("tag", "socks-in"); put("listen", "127.0.0.1"); put("listen_port", socksPort)
                    } else {
                        put("type", "tun"); put("tag", "tun-in")
                        putJsonArray("address") { add("172.19.0.1/30") }
                        // TUN mode takes the first hop's MTU for the interface.
                        put("mtu", hops.first().mtu); put("auto_route", true); put("strict_route", true); put("stack", "system")
                    }
                }
            }
            putJsonArray("endpoints") {
                // Hop i is dialled through hop i-1. With hops A and B, endpoint B gets detour A, A
                // gets none, and B is the exit.
                hops.forEachIndexed { i, hop -> add(endpoint(hop, hops.getOrNull(i - 1)?.tag)) }
            }
            putJsonArray("outbounds") { addJsonObject { put("type", "direct"); put("tag", "direct") } }
            putJsonObject("route") {
                putJsonArray("rules") {
                    addJsonObject { put("action", "sniff") }
                    addJsonObject { put("protocol", "dns"); put("action", "hijack-dns") }
                    // Rules are tried in order: sniffing first, then DNS traffic hijacked to the
                    // resolvers above, then private addresses sent direct, then the optional .ru
                    // rules.
                    addJsonObject { put("ip_is_private", true); put("outbound", "direct") }
                    if (ruDirect) {
                        addJsonObject { putJsonArray("domain_suffix") { add("ru") }; put("outbound", "direct") }
                        addJsonObject { put("rule_set", RU_RULE_SET); put("outbound", "direct") }
                    }
                }
                if (ruDirect) putJsonArray("rule_set") {
                    addJsonObject { put("type", "local"); put("tag", RU_RULE_SET); put("format", "binary"); put("path", geoipRuPath) }
                }
                // Whatever no rule sends direct leaves through the exit hop.
                put("final", exit)
                put("auto_detect_interface", true)
                // Server names of endpoints and outbounds are resolved by dns-direct, not through
                // the tunnel they open.
                put("default_domain_resolver", "dns-direct")
            }
            putJsonObject("experimental") {
                putJsonObject("clash_api") { put("external_controller", clashApiAddr); put("secret", clashSecret) }
                putJsonObject("cache_file") { put("enabled", true); put("path", cacheFilePath) }
            }
        }.toString()
    }

    private fun endpoint(hop: ServerHop.AmneziaWg, detour: String?): JsonObject = buildJsonObject {
        put("type", "wireguard")
        put("tag", hop.tag)
        put("mtu", hop.mtu)
        putJsonArray("address") { add(hop.address) }
        put("private_key", hop.clientPrivateKey)
        putJsonArray("peers") {
            addJsonObject {
                put("address", hop.host); put("port", hop.port); put("public_key", hop.serverPublicKey)
                putJsonArray("allowed_ips") { add("0.0.0.0/0"); add("::/0") }
                put("persistent_keepalive_interval", 25)
            }
        }
        // AmneziaWG's junk packets and header values, read by the AmneziaWG build of the core.
        put("jc", hop.jc); put("jmin", hop.jmin); put("jmax", hop.jmax); put("s1", hop.s1); put("s2", hop.s2)
        put("h1", hop.h1); put("h2", hop.h2); put("h3", hop.h3); put("h4", hop.h4)
        // Only hops after the first get a detour, which is the tag of the hop before them.
        if (detour != null) put("detour", detour)
    }
}
