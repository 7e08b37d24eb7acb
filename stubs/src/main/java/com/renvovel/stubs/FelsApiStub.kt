// STAND-IN: this file stands in for the vendor's REST API (its billing and sign-in service), which
// can't be had here. It keeps its state in memory, serves every endpoint KtorFelsApi calls, the
// browser pages that confirm a device link and an account deletion, and the targets of the app's
// network probes. It answers unpaid: no account has access and no code redeems, unless a test's own
// in-process call (grantAccess, addCode) says otherwise; no HTTP endpoint can.
package com.renvovel.stubs

import com.renvovel.core.billing.AccessDecision
import com.renvovel.core.billing.AccountDeleteStartResponse
import com.renvovel.core.billing.AppConfigResponse
import com.renvovel.core.billing.AttachReferrerResponse
import com.renvovel.core.billing.Country
import com.renvovel.core.billing.DeviceKeyDto
import com.renvovel.core.billing.DevicesResponse
import com.renvovel.core.billing.LinkStartResponse
import com.renvovel.core.billing.LinkStatusResponse
import com.renvovel.core.billing.RedeemResponse
import com.renvovel.core.billing.ReferralInfoResponse
import com.renvovel.core.billing.RevokeDeviceResponse
import com.renvovel.core.billing.ServerParams
import com.renvovel.core.client.AuthManager
import com.renvovel.core.client.ConnectService
import com.renvovel.core.net.ServerOrigin
import com.renvovel.core.net.felsJson
import com.renvovel.crypto.WgKeyGenJvm
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

private const val DAY_MS = 86_400_000L
private const val DEVICE_LIMIT = 5
private const val FLOW_TTL_MS = 10 * 60_000L

class FelsApiStub(port: Int = 0) {
    private class Account(val id: String, var email: String? = null) {
        var accessUntilMs = 0L
        var serverId: String? = null
        var referrer: String? = null
        var deleted = false
        val referralCode = UUID.randomUUID().toString().take(8).uppercase()
    }

    private class Device(val id: String, val publicKey: String, val platform: String, var account: Account) {
        var linkedAtMs = System.currentTimeMillis()
        var revoked = false
    }

    private class Flow(val owner: Device, val expiresAtMs: Long) {
        var state = "waiting"
        var reason: String? = null
        var token: String? = null
    }

    private class Refusal(val status: Int, val reason: String) : Exception(reason)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    private val countries = listOf(
        Country("DE", "Германия", true, 1), Country("NL", "Нидерланды", true, 2),
        Country("FI", "Финляндия", true, 2), Country("US", "США", false, 3),
    )
    private val serverKeys = countries.associate { it.code to WgKeyGenJvm.generate().publicKeyBase64 }
    private val accounts = mutableListOf<Account>()
    private val devices = mutableMapOf<String, Device>()
    private val tokens = mutableMapOf<String, Device>()
    private val links = mutableMapOf<String, Flow>()
    private val deletions = mutableMapOf<String, Flow>()
    private val codes = mutableMapOf<String, Int>()
    private val redeemedBy = mutableMapOf<String, Account>()
    private var peers = 0

    init {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.createContext("/") { ex -> handle(ex) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Test-only: the account this device belongs to gets access until [untilMs]. */
    @Synchronized fun grantAccess(deviceId: String, untilMs: Long) {
        devices.getValue(deviceId).account.accessUntilMs = untilMs
    }

    /** Test-only: an access code worth [days] days, good once. */
    @Synchronized fun addCode(code: String, days: Int) {
        codes[code] = days
    }

    /** Test-only: runs before each request is answered, with its method and path. */
    @Volatile var beforeAnswer: (String) -> Unit = {}

    private fun handle(ex: HttpExchange) = ex.use {
        try {
            beforeAnswer("${ex.requestMethod} ${ex.requestURI.path}")
            val (status, type, body) = synchronized(this) { route(ex) }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
            ex.sendResponseHeaders(status, if (status == 204) -1 else bytes.size.toLong())
            if (status != 204) ex.responseBody.write(bytes)
        } catch (r: Refusal) {
            val bytes = """{"error":"${r.reason}"}""".toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(r.status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
    }

    private fun route(ex: HttpExchange): Triple<Int, String, String> {
        val path = ex.requestURI.path
        val query = formFields(ex.requestURI.rawQuery.orEmpty())
        val now = System.currentTimeMillis()
        when ("${ex.requestMethod} $path") {
            "GET /v1/countries" -> return json(countries)
            "GET /v1/app-config" -> return json(AppConfigResponse("support@felsvpn.invalid", "$baseUrl/pages/help", "$baseUrl/pages/terms", "$baseUrl/pages/privacy"))
            "POST /v1/auth/device" -> return signIn(body(ex), now)
            "GET /generate_204" -> return Triple(204, "text/plain", "")
            "GET /ip" -> return Triple(200, "text/plain", ex.remoteAddress.address.hostAddress)
        }
        if (path.startsWith("/v1/")) {
            val device = authorize(ex, path == "/v1/account/delete/status")
            val account = device.account
            return when ("${ex.requestMethod} $path") {
                "GET /v1/access" -> json(access(account, now))
                "POST /v1/connect" -> json(connect(device, body(ex)))
                "POST /v1/redeem" -> json(redeem(account, body(ex).str("code"), now))
                "POST /v1/link/start" -> {
                    val code = UUID.randomUUID().toString().take(6).uppercase()
                    links[code] = Flow(device, now + FLOW_TTL_MS)
                    json(LinkStartResponse(code, "$baseUrl/link/$code", now + FLOW_TTL_MS))
                }
                "GET /v1/link/status" -> {
                    val flow = links[query["code"]]?.takeIf { it.owner === device } ?: throw Refusal(404, "not_found")
                    if (flow.state == "waiting" && now > flow.expiresAtMs) flow.state = "expired"
                    json(LinkStatusResponse(flow.state, flow.token, account.email.takeIf { flow.state == "confirmed" }, flow.reason))
                }
                "GET /v1/devices" -> json(DevicesResponse(
                    devices.values.filter { it.account === account && !it.revoked }
                        .map { DeviceKeyDto(it.id, it.platform, it.linkedAtMs, it === device) },
                    DEVICE_LIMIT, account.email,
                ))
                "POST /v1/devices/revoke" -> {
                    val target = devices[body(ex).str("deviceId")]?.takeIf { it.account === account }
                        ?: throw Refusal(404, "device_not_found")
                    if (target === device) throw Refusal(409, "is_current")
                    if (target.revoked) throw Refusal(409, "revoked")
                    target.revoked = true
                    json(RevokeDeviceResponse(true))
                }
                "GET /v1/referral" -> json(ReferralInfoResponse(account.referralCode))
                "POST /v1/referral/attach" -> {
                    val code = body(ex).str("code")
                    val owner = accounts.firstOrNull { it.referralCode == code && !it.deleted } ?: throw Refusal(404, "not_found")
                    if (owner === account) throw Refusal(409, "self")
                    if (account.referrer != null && account.referrer != code) throw Refusal(409, "already_other")
                    account.referrer = code
                    // The bonus is credited once the friend pays, so nothing is credited on attaching.
                    json(AttachReferrerResponse(true, credited = 0))
                }
                "POST /v1/logout" -> {
                    devices.remove(device.id)
                    tokens.values.removeAll { it === device }
                    Triple(200, "application/json", """{"ok":true}""")
                }
                "POST /v1/account/delete/start" -> {
                    val ticket = UUID.randomUUID().toString()
                    deletions[ticket] = Flow(device, now + FLOW_TTL_MS)
                    json(AccountDeleteStartResponse("$baseUrl/delete/$ticket", now + FLOW_TTL_MS))
                }
                "GET /v1/account/delete/status" -> {
                    val flow = deletions.values.lastOrNull { it.owner.account === account } ?: throw Refusal(404, "not_found")
                    if (flow.state == "waiting" && now > flow.expiresAtMs) flow.state = "expired"
                    Triple(200, "application/json", """{"state":"${flow.state}"}""")
                }
                else -> throw Refusal(404, "no_such_endpoint")
            }
        }
        return page(ex, path, now)
    }

    private fun signIn(b: JsonObject, now: Long): Triple<Int, String, String> {
        val id = b.str("deviceId")
        val publicKey = b.str("publicKey")
        val platform = b.str("platform")
        val ts = b.str("timestampMs").toLong()
        val message = AuthManager.signInMessage(ServerOrigin.canonical(baseUrl), id, publicKey, platform, ts)
        if (abs(now - ts) > FLOW_TTL_MS || !verify(publicKey, message, b.str("signature"))) throw Refusal(401, "bad_signature")
        val known = devices[id]
        if (known != null && known.publicKey != publicKey) throw Refusal(401, "key_mismatch")
        if (known?.revoked == true) throw Refusal(401, "device_revoked")
        val device = known ?: Device(id, publicKey, platform, newAccount()).also { devices[id] = it }
        if (device.account.deleted) device.account = newAccount()
        val token = UUID.randomUUID().toString()
        tokens[token] = device
        return Triple(200, "application/json", """{"token":"$token"}""")
    }

    private fun authorize(ex: HttpExchange, deletedAllowed: Boolean): Device {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val device = tokens[token] ?: throw Refusal(401, "unauthorized")
        if (device.revoked) throw Refusal(401, "device_revoked")
        if (device.account.deleted && !deletedAllowed) throw Refusal(401, "account_deleted")
        return device
    }

    private fun access(account: Account, now: Long): AccessDecision {
        val active = account.accessUntilMs > now
        // An active account is assigned a server, spread over the enabled countries by account.
        if (active && account.serverId == null) {
            val enabled = countries.filter { it.enabled }
            account.serverId = "${enabled[accounts.indexOf(account) % enabled.size].code.lowercase()}-1"
        }
        return AccessDecision(active, account.accessUntilMs.takeIf { it > 0 }, account.serverId.takeIf { active })
    }

    private fun connect(device: Device, b: JsonObject): ServerParams {
        if (device.account.accessUntilMs <= System.currentTimeMillis()) throw Refusal(402, "subscription_inactive")
        val country = countries.firstOrNull { it.code == b.str("countryCode") && it.enabled } ?: throw Refusal(404, "country_unavailable")
        val publicKey = b.str("publicKey")
        val message = ConnectService.keyMessage(ServerOrigin.canonical(baseUrl), device.id, country.code, publicKey)
        if (!verify(device.publicKey, message, b.str("signature"))) throw Refusal(400, "bad_signature")
        val serverId = "${country.code.lowercase()}-1"
        device.account.serverId = serverId
        peers++
        return ServerParams(
            serverId, country.code, dns = "10.66.0.1", host = "127.0.0.1", port = 51820,
            serverPublicKey = serverKeys.getValue(country.code), address = "10.66.${peers / 250}.${peers % 250 + 2}/32",
            jc = 4, jmin = 40, jmax = 70, s1 = 15, s2 = 35, h1 = 1_020_325_451, h2 = 3_288_052_141, h3 = 1_766_607_858, h4 = 2_528_465_083,
        )
    }

    private fun redeem(account: Account, code: String, now: Long): RedeemResponse {
        val days = codes[code] ?: throw Refusal(422, "not_found")
        val owner = redeemedBy[code]
        if (owner != null && owner !== account) throw Refusal(422, "already_redeemed_by_other")
        if (owner == null) {
            account.accessUntilMs = maxOf(now, account.accessUntilMs) + days * DAY_MS
            redeemedBy[code] = account
        }
        val added = if (owner == null) days else 0
        return RedeemResponse(true, applied = owner == null, kind = "days", addedDays = added,
            remainingDays = ((account.accessUntilMs - now + DAY_MS - 1) / DAY_MS).toInt())
    }

    /** The pages the user opens in the browser: confirm a link, confirm a deletion, and the support links. */
    private fun page(ex: HttpExchange, path: String, now: Long): Triple<Int, String, String> {
        val parts = path.trim('/').split('/')
        val form = if (ex.requestMethod == "POST") formFields(ex.requestBody.readBytes().decodeToString()) else emptyMap()
        val html = when {
            parts.size == 2 && parts[0] == "pages" -> "<h1>${parts[1]}</h1><p>Стенд: страница поддержки.</p>"
            parts[0] == "link" && parts.size >= 2 -> {
                val flow = links[parts[1]]?.takeIf { it.state == "waiting" && now <= it.expiresAtMs }
                    ?: return Triple(404, "text/html", "<p>Код привязки не найден или истёк.</p>")
                when (parts.getOrNull(2)) {
                    null -> """<h1>Привязка устройства ${parts[1]}</h1><form method="post" action="/link/${parts[1]}/confirm">
                        |E-mail: <input name="email"><button>Подтвердить</button></form>
                        |<form method="post" action="/link/${parts[1]}/decline"><button>Отклонить</button></form>""".trimMargin()
                    "confirm" -> confirmLink(flow, form["email"].orEmpty().trim().lowercase())
                    "decline" -> { flow.state = "failed"; flow.reason = "declined"; "<p>Привязка отклонена.</p>" }
                    else -> throw Refusal(404, "not_found")
                }
            }
            parts[0] == "delete" && parts.size >= 2 -> {
                val flow = deletions[parts[1]]?.takeIf { it.state == "waiting" && now <= it.expiresAtMs }
                    ?: return Triple(404, "text/html", "<p>Ссылка на удаление не найдена или истекла.</p>")
                if (parts.getOrNull(2) == "confirm") {
                    flow.owner.account.deleted = true
                    flow.state = "done"
                    "<p>Аккаунт удалён.</p>"
                } else {
                    """<h1>Удаление аккаунта</h1><form method="post" action="/delete/${parts[1]}/confirm"><button>Удалить навсегда</button></form>"""
                }
            }
            else -> throw Refusal(404, "not_found")
        }
        return Triple(200, "text/html", "<!doctype html><meta charset=utf-8>$html")
    }

    private fun confirmLink(flow: Flow, email: String): String {
        if ('@' !in email) return "<p>Введите e-mail аккаунта.</p>"
        val account = accounts.firstOrNull { it.email == email && !it.deleted } ?: newAccount(email)
        if (devices.values.count { it.account === account && !it.revoked && it !== flow.owner } >= DEVICE_LIMIT) {
            flow.state = "failed"; flow.reason = "device_limit"
            return "<p>На аккаунте уже максимум устройств.</p>"
        }
        flow.owner.account = account
        flow.owner.linkedAtMs = System.currentTimeMillis()
        flow.token = UUID.randomUUID().toString().also { tokens[it] = flow.owner }
        flow.state = "confirmed"
        return "<p>Устройство привязано к $email.</p>"
    }

    private fun newAccount(email: String? = null) = Account(UUID.randomUUID().toString(), email).also { accounts += it }

    private fun verify(publicKey: String, message: String, signature: String): Boolean = runCatching {
        val signer = Ed25519Signer()
        signer.init(false, Ed25519PublicKeyParameters(Base64.getDecoder().decode(publicKey), 0))
        val bytes = message.toByteArray()
        signer.update(bytes, 0, bytes.size)
        signer.verifySignature(Base64.getDecoder().decode(signature))
    }.getOrDefault(false)

    private fun body(ex: HttpExchange): JsonObject =
        runCatching { felsJson.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
            .getOrElse { throw Refusal(400, "bad_request") }

    private fun formFields(encoded: String): Map<String, String> =
        encoded.split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun JsonObject.str(key: String): String =
        this[key]?.jsonPrimitive?.content ?: throw Refusal(400, "missing_$key")

    private inline fun <reified T> json(value: T) =
        Triple(200, "application/json", felsJson.encodeToString(serializer<T>(), value))
}

/** Starts the stand-in: `java … FelsApiStubKt [port]` (8787 unless given), until the process ends. */
fun main(args: Array<String>) {
    val stub = FelsApiStub(args.firstOrNull()?.toInt() ?: 8787).start()
    println("FELS API stand-in on ${stub.baseUrl}")
}
