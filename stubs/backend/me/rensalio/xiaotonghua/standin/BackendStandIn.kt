// Stand-in for the app's backend server, which can't be had (see README): an HTTP server on
// 127.0.0.1 serving the endpoints ParentApi, PairingClient and DeviceApi call, on the app's own
// rules (ParentPhone, PairingProtocol, CreditLedger, CreditRules). Checkout is a billing service:
// it answers with an unpaid order and never credits it; only a test's own grantMinutes call does.
package me.rensalio.xiaotonghua.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.util.UUID
import me.rensalio.xiaotonghua.billing.CreditLedger
import me.rensalio.xiaotonghua.billing.CreditPack
import me.rensalio.xiaotonghua.billing.CreditRules
import me.rensalio.xiaotonghua.billing.DebitTextResult
import me.rensalio.xiaotonghua.billing.StartCallResult
import me.rensalio.xiaotonghua.parent.PairOpenResult
import me.rensalio.xiaotonghua.parent.PairRecord
import me.rensalio.xiaotonghua.parent.PairRegisterResult
import me.rensalio.xiaotonghua.parent.PairingProtocol
import me.rensalio.xiaotonghua.parent.ParentPhone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BackendStandIn private constructor(private val server: HttpServer) {
    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    private class Otp(val code: String, val sentAtMs: Long)

    private class Account(val phone: String) {
        var childName = ""
        var companionName = "小安"
        var companionVoiceId = "warm"
        var dailyMinutes = PairingProtocol.DEFAULT_DAILY_MINUTES
        var weekdayStart = 16
        var weekdayEnd = 20
        var weekendStart = 9
        var weekendEnd = 20
        var memoryFacts: List<String> = emptyList()
        var pin = ""
        var lastCallAt = 0L
        var lastCallSeconds = 0L
        var lastTopics: List<String> = emptyList()
        val ledger = CreditLedger(newLeaseId = { UUID.randomUUID().toString() }).apply {
            grantMinutes(CreditRules.FREE_GRANT_MINUTES.toLong())
        }
    }

    private val random = SecureRandom()
    private val otps = HashMap<String, Otp>()
    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, Account>()
    private val devices = HashMap<String, Account>()
    private val pairs = HashMap<String, PairRecord>()
    private val pairTokens = HashMap<String, String>()
    /** A test's own top-up of [phone]'s account (billing never does it here). */
    @Synchronized fun grantMinutes(phone: String, minutes: Long) {
        accounts.getOrPut(phone) { Account(phone) }.ledger.grantMinutes(minutes)
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun route(method: String, path: String, query: Map<String, String>, auth: String, body: JSONObject): Pair<Int, JSONObject> {
        val parent = sessions[auth.removePrefix("Bearer ")]
        val device = devices[auth.removePrefix("Device ")]
        val today = LocalDate.now().toEpochDay()
        return when {
            method == "POST" && path == "/v1/auth/otp" -> {
                val phone = ParentPhone.normalize(body.optString("phone"))
                val last = otps[phone]
                when {
                    !ParentPhone.isValid(phone) -> 400 to error("bad_phone")
                    last != null && System.currentTimeMillis() - last.sentAtMs < OTP_RESEND_MS -> 429 to error("cooldown")
                    else -> {
                        val code = (0 until 6).joinToString("") { random.nextInt(10).toString() }
                        otps[phone] = Otp(code, System.currentTimeMillis())
                        200 to JSONObject().put("debugCode", code)
                    }
                }
            }
            method == "POST" && path == "/v1/auth/login" -> {
                val phone = ParentPhone.normalize(body.optString("phone"))
                when {
                    !ParentPhone.isValid(phone) -> 400 to error("bad_phone")
                    otps[phone]?.code != body.optString("code") -> 401 to error("bad_code")
                    else -> {
                        otps.remove(phone)
                        val account = accounts.getOrPut(phone) { Account(phone) }
                        val token = UUID.randomUUID().toString()
                        sessions[token] = account
                        200 to me(account, today).put("token", token)
                    }
                }
            }
            path == "/v1/me" && parent == null -> 401 to error("unauthorized")
            method == "GET" && path == "/v1/me" -> 200 to me(parent!!, today)
            method == "PATCH" && path == "/v1/me" -> 200 to me(parent!!.apply { patch(body) }, today)
            method == "POST" && path == "/v1/credits/checkout" -> {
                val pack = CreditPack.fromPackId(body.optString("pack"))
                when {
                    parent == null -> 401 to error("unauthorized")
                    pack == null -> 400 to error("bad_pack")
                    // A new unpaid order: nothing here ever pays it.
                    else -> 200 to JSONObject().put("checkoutUrl", "$baseUrl/pay/${pack.packId}/${UUID.randomUUID()}")
                }
            }
            method == "POST" && path == "/v1/pair/register" -> {
                val code = body.optString("code")
                when (val r = PairingProtocol.register(pairs[code], body.optString("deviceId"))) {
                    is PairRegisterResult.Ok -> 200 to JSONObject().also { pairs[code] = r.record }
                    PairRegisterResult.Taken -> 409 to error("taken")
                }
            }
            method == "POST" && path == "/v1/pair/open" -> {
                val code = body.optString("code")
                val r = PairingProtocol.open(pairs[code], body.optString("childName"), body.optInt("dailyMinutes"))
                when {
                    parent == null -> 401 to error("unauthorized")
                    r !is PairOpenResult.Ok -> 404 to error("missing")
                    else -> {
                        pairs[code] = r.record
                        parent.childName = r.record.childName
                        parent.dailyMinutes = r.record.dailyMinutes
                        val token = UUID.randomUUID().toString()
                        devices[token] = parent
                        pairTokens[code] = token
                        200 to JSONObject()
                    }
                }
            }
            method == "GET" && path.startsWith("/v1/pair/") -> {
                val code = path.removePrefix("/v1/pair/")
                val record = PairingProtocol.statusForDevice(pairs[code], query["deviceId"].orEmpty())
                val owner = pairTokens[code]?.let { devices[it] }
                if (record == null) 404 to error("missing")
                else 200 to JSONObject()
                    .put("status", record.status)
                    .put("childName", record.childName)
                    .put("dailyMinutes", record.dailyMinutes)
                    .put("deviceToken", if (record.isOpened) pairTokens[code].orEmpty() else "")
                    .put("balanceMinutes", owner?.let { CreditRules.creditsDisplayMinutes(it.ledger.snapshot.balanceSeconds) } ?: -1L)
            }
            path.startsWith("/v1/device/") && device == null -> 401 to error("unauthorized")
            method == "POST" && path == "/v1/device/lease" ->
                when (val r = device!!.ledger.startCall(today)) {
                    is StartCallResult.Granted -> 200 to JSONObject().put("leaseId", r.lease.id).put("heldSeconds", r.lease.heldSeconds)
                    StartCallResult.DailyCap -> 402 to error("daily_cap")
                    StartCallResult.EmptyBalance -> 402 to error("empty")
                    StartCallResult.LeaseAlreadyOpen -> 409 to error("lease_open")
                }
            method == "POST" && path == "/v1/device/settle" -> {
                val used = body.optLong("usedSeconds")
                device!!.ledger.settleCall(body.optString("leaseId"), used)
                device.lastCallAt = System.currentTimeMillis()
                device.lastCallSeconds = used
                device.lastTopics = strings(body.optJSONArray("topics"))
                200 to JSONObject().put("balanceMinutes", CreditRules.creditsDisplayMinutes(device.ledger.snapshot.balanceSeconds))
            }
            method == "POST" && path == "/v1/device/text" ->
                when (device!!.ledger.debitTextTurn(today)) {
                    DebitTextResult.Ok -> 200 to JSONObject()
                    DebitTextResult.DailyCap -> 402 to error("daily_cap")
                    DebitTextResult.EmptyBalance -> 402 to error("empty")
                }
            method == "GET" && path == "/v1/device/config" -> 200 to me(device!!, today)
            else -> 404 to error("not_found")
        }
    }

    private fun Account.patch(body: JSONObject) {
        if (body.has("dailyMinutes")) dailyMinutes = body.getInt("dailyMinutes")
        if (body.has("weekdayStart")) weekdayStart = body.getInt("weekdayStart")
        if (body.has("weekdayEnd")) weekdayEnd = body.getInt("weekdayEnd")
        if (body.has("weekendStart")) weekendStart = body.getInt("weekendStart")
        if (body.has("weekendEnd")) weekendEnd = body.getInt("weekendEnd")
        if (body.has("companionVoiceId")) companionVoiceId = body.getString("companionVoiceId")
        if (body.has("companionName")) companionName = body.getString("companionName")
        if (body.has("memoryFacts")) memoryFacts = strings(body.getJSONArray("memoryFacts"))
        if (body.has("pin")) pin = body.getString("pin")
    }

    /** The profile the parent sees, which is also the device's config. */
    private fun me(a: Account, today: Long): JSONObject {
        val snapshot = a.ledger.snapshot
        val usedToday = if (snapshot.usageDayEpoch == today) snapshot.usedSecondsToday else 0L
        return JSONObject()
            .put("phone", a.phone)
            .put("childName", a.childName)
            .put("companionName", a.companionName)
            .put("companionVoiceId", a.companionVoiceId)
            .put("dailyMinutes", a.dailyMinutes)
            .put("weekdayStart", a.weekdayStart)
            .put("weekdayEnd", a.weekdayEnd)
            .put("weekendStart", a.weekendStart)
            .put("weekendEnd", a.weekendEnd)
            .put("memoryFacts", JSONArray(a.memoryFacts))
            .put("balanceSeconds", snapshot.balanceSeconds)
            .put("balanceMinutes", CreditRules.creditsDisplayMinutes(snapshot.balanceSeconds))
            .put("remainingTodayMinutes", (a.dailyMinutes * 60L - usedToday).coerceAtLeast(0L) / 60L)
            .put("lastCallAt", a.lastCallAt)
            .put("lastCallSeconds", a.lastCallSeconds)
            .put("lastTopics", JSONArray(a.lastTopics))
            .put("plan", CreditRules.PLAN_FREE)
    }

    private fun error(code: String) = JSONObject().put("error", code)

    private fun strings(arr: JSONArray?): List<String> = List(arr?.length() ?: 0) { arr!!.optString(it) }

    private fun handle(exchange: HttpExchange) {
        try {
            val text = exchange.requestBody.readBytes().decodeToString()
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
            val (status, json) = try {
                route(exchange.requestMethod, exchange.requestURI.path, query, auth, JSONObject(text.ifBlank { "{}" }))
            } catch (e: JSONException) {
                400 to error("bad_json")
            }
            val bytes = json.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    companion object {
        const val OTP_RESEND_MS = 60_000L

        /** Starts on 127.0.0.1; port 0 takes any free port. */
        fun start(port: Int = 0): BackendStandIn {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            return BackendStandIn(server).also { standIn ->
                server.createContext("/") { standIn.handle(it) }
                server.start()
            }
        }
    }
}
