/*
 * Wraps a parent-account backend over OkHttp and JSON for five calls: OTP request, login, profile
 * fetch, settings update and credit-pack checkout. Each public suspend method switches to
 * Dispatchers.IO and sends its request through post, patch or send. post and patch return the HTTP
 * status paired with the body text, and send turns an IOException into
 * ParentAuthException(Unavailable). Each method then maps status codes to ParentAuthException
 * kinds, and profile responses go through parseMe. The token that login returns is the bearer that
 * me, startCheckout and patchSettings expect.
 */
package me.rensalio.xiaotonghua.parent

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.rensalio.xiaotonghua.billing.CreditPack
import me.rensalio.xiaotonghua.billing.CreditRules
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Plain-JSON HTTP client for the parent phone login API.
 * requestOtp returns a debug login code only when the backend includes one.
 */
class ParentApi(
    private val baseUrl: String = "https://parent-api.example",
    private val http: OkHttpClient = PairingClient.defaultClient(),
) {
    /** Request an OTP. Returns the debug login code if the backend includes it. */
    suspend fun requestOtp(phone: String): String? = withContext(Dispatchers.IO) {
        val body = JSONObject().put("phone", phone)
        val (code, response) = post("/v1/auth/otp", body)
        when (code) {
            // optString gives "" when debugCode is absent, and takeIf turns any blank value into
            // null. For example, {} or {"debugCode":" "} both yield null.
            200 -> JSONObject(response).optString("debugCode").takeIf { it.isNotBlank() }
            400 -> throw ParentAuthException(ParentAuthException.Kind.BadPhone)
            429 -> throw ParentAuthException(ParentAuthException.Kind.Cooldown)
            else -> throw ParentAuthException(ParentAuthException.Kind.Unavailable)
        }
    }

    /** Login with OTP. Returns (token, initial ParentMe profile) from the login response. */
    suspend fun login(phone: String, otp: String): Pair<String, ParentMe> = withContext(Dispatchers.IO) {
        val body = JSONObject().put("phone", phone).put("code", otp)
        val (code, response) = post("/v1/auth/login", body)
        when (code) {
            200 -> {
                val j = JSONObject(response)
                // The token and the profile fields are read from the same top-level object. A
                // missing token becomes "" because optString is used.
                j.optString("token") to parseMe(j)
            }
            400 -> throw ParentAuthException(ParentAuthException.Kind.BadPhone)
            401 -> throw ParentAuthException(ParentAuthException.Kind.BadCode)
            else -> throw ParentAuthException(ParentAuthException.Kind.Unavailable)
        }
    }

    /** Fetch the current parent profile using a bearer token. */
    suspend fun me(token: String): ParentMe = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(baseUrl.trimEnd('/') + "/v1/me").header("Authorization", "Bearer $token").get().build()
        // use closes the response once the block ends. The body is read before the status checks
        // so it is available to the success branch.
        send(request).use { resp ->
            val body = resp.body?.string().orEmpty()
            when {
                // 401 is tested before isSuccessful so an expired or bad token reports
                // Unauthorized rather than the generic Unavailable.
                resp.code == 401 -> throw ParentAuthException(ParentAuthException.Kind.Unauthorized)
                !resp.isSuccessful -> throw ParentAuthException(ParentAuthException.Kind.Unavailable)
                else -> parseMe(JSONObject(body))
            }
        }
    }

    /** Start a checkout for a credit pack; returns the checkout URL. */
    suspend fun startCheckout(token: String, pack: CreditPack): String = withContext(Dispatchers.IO) {
        val body = JSONObject().put("pack", pack.packId)
        val (code, response) = post("/v1/credits/checkout", body, bearer = token)
        when (code) {
            // A 200 response without a usable checkoutUrl is treated the same as a server failure.
            200 -> JSONObject(response).optString("checkoutUrl")
                .takeIf { it.isNotBlank() }
                ?: throw ParentAuthException(ParentAuthException.Kind.Unavailable)
            401 -> throw ParentAuthException(ParentAuthException.Kind.Unauthorized)
            // Only 503 maps to PayUnconfigured. Other 5xx codes fall through to Unavailable.
            503 -> throw ParentAuthException(ParentAuthException.Kind.PayUnconfigured)
            else -> throw ParentAuthException(ParentAuthException.Kind.Unavailable)
        }
    }

    /** Update settings. Returns the refreshed profile. */
    suspend fun patchSettings(token: String, body: JSONObject): ParentMe = withContext(Dispatchers.IO) {
        val (code, response) = patch("/v1/me", body, token)
        when {
            code == 401 -> throw ParentAuthException(ParentAuthException.Kind.Unauthorized)
            // Unlike the other calls, this one accepts any 2xx status, not only 200.
            code !in 200..299 -> throw ParentAuthException(ParentAuthException.Kind.Unavailable)
            else -> parseMe(JSONObject(response))
        }
    }

    /**
     * Every field is optional. Absent numbers fall back to the defaults below, such as 20 daily
     * minutes and a weekday window of 16 to 20. Absent arrays become empty lists.
     */
    internal fun parseMe(json: JSONObject): ParentMe {
        val factsArray = json.optJSONArray("memoryFacts")
        val topicsArray = json.optJSONArray("lastTopics")
        // plan uses PLAN_FREE both when the key is absent and when it is present but blank,
        // through ifBlank.
        return ParentMe(
            phone = json.optString("phone"),
            childName = json.optString("childName"),
            companionName = json.optString("companionName", ""),
            companionVoiceId = json.optString("companionVoiceId", "warm"),
            dailyMinutes = json.optInt("dailyMinutes", 20),
            weekdayStart = json.optInt("weekdayStart", 16),
            weekdayEnd = json.optInt("weekdayEnd", 20),
            weekendStart = json.optInt("weekendStart", 9),
            weekendEnd = json.optInt("weekendEnd", 20),
            memoryFacts = factsArray?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty(),
            // Falls back to display minutes derived from `balanceSeconds`.
            balanceMinutes = json.optLong(
                "balanceMinutes",
                CreditRules.creditsDisplayMinutes(json.optLong("balanceSeconds")),
            ),
            remainingTodayMinutes = json.optLong("remainingTodayMinutes"),
            lastCallAt = json.optLong("lastCallAt"),
            lastCallSeconds = json.optLong("lastCallSeconds"),
            lastTopics = topicsArray?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty(),
            plan = json.optString("plan", CreditRules.PLAN_FREE).ifBlank { CreditRules.PLAN_FREE },
        )
    }

    private fun patch(path: String, json: JSONObject, bearer: String): Pair<Int, String> {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .header("Authorization", "Bearer $bearer")
            .patch(json.toString().toRequestBody(JSON))
            .build()
        // Returning from inside use still closes the response after the body string has been read.
        send(request).use { resp -> return resp.code to (resp.body?.string().orEmpty()) }
    }

    /**
     * The default empty bearer lets the OTP and login calls post without credentials.
     */
    internal fun post(path: String, json: JSONObject, bearer: String = ""): Pair<Int, String> {
        val builder = Request.Builder().url(baseUrl.trimEnd('/') + path)
            .post(json.toString().toRequestBody(JSON))
        // The Authorization header is added only for a non-blank bearer, so an empty token sends
        // no header at all.
        if (bearer.isNotBlank()) builder.header("Authorization", "Bearer $bearer")
        send(builder.build()).use { resp ->
            return resp.code to (resp.body?.string().orEmpty())
        }
    }

    /** Runs [request]; a backend that can't be reached is ParentAuthException(Unavailable). */
    private fun send(request: Request): Response =
        try {
            http.newCall(request).execute()
        } catch (e: IOException) {
            // Only network-level IOException is converted, and the original exception is not
            // attached as a cause. HTTP error statuses still return normally and are classified by
            // the callers.
            throw ParentAuthException(ParentAuthException.Kind.Unavailable)
        }

    companion object {
        /**
         * The same JSON media type is used for both POST and PATCH bodies.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
