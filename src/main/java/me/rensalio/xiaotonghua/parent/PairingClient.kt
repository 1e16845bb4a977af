package me.rensalio.xiaotonghua.parent

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Relay pairing calls. OkHttp + JSONObject, all calls on `Dispatchers.IO`;
 * unexpected HTTP status codes are turned into a typed [PairingException].
 */
class PairingClient(
    private val baseUrl: String = "https://pairing-api.example",
    private val http: OkHttpClient = defaultClient(),
) {
    /** POST /v1/pair/register {code, deviceId}. 409 → [PairingException] Taken. */
    suspend fun register(code: String, deviceId: String) = withContext(Dispatchers.IO) {
        val body = JSONObject().put("code", code).put("deviceId", deviceId)
        when (post("/v1/pair/register", body).code) {
            200 -> Unit
            409 -> throw PairingException(PairingException.Kind.Taken)
            else -> throw PairingException(PairingException.Kind.Unavailable)
        }
    }

    /**
     * GET /v1/pair/{code}?deviceId= — the device's live record.
     * Success → [PairingStatus]; 404 → [PairingException] Missing.
     */
    suspend fun status(code: String, deviceId: String): PairingStatus = withContext(Dispatchers.IO) {
        val url = baseUrl.trimEnd('/') + "/v1/pair/$code?deviceId=$deviceId"
        val request = Request.Builder().url(url).get().build()
        send(request).use { res ->
            val text = res.body?.string().orEmpty()
            when {
                res.code == 404 -> throw PairingException(PairingException.Kind.Missing)
                !res.isSuccessful -> throw PairingException(PairingException.Kind.Unavailable)
                else -> JSONObject(text).let {
                    PairingStatus(
                        status = it.optString("status"),
                        childName = it.optString("childName"),
                        dailyMinutes = it.optInt("dailyMinutes", PairingProtocol.DEFAULT_DAILY_MINUTES),
                        deviceToken = it.optString("deviceToken"),
                        balanceMinutes = it.optLong("balanceMinutes", -1L),
                    )
                }
            }
        }
    }

    /**
     * POST /v1/pair/open — sets the child name and daily allowance for the code.
     * A non-blank [bearer] is sent as the Authorization header.
     * 200 on success; 404 → [PairingException] Missing.
     */
    suspend fun open(code: String, childName: String, dailyMinutes: Int, bearer: String = "") =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("code", code).put("childName", childName).put("dailyMinutes", dailyMinutes)
            when (post("/v1/pair/open", body, bearer).code) {
                200 -> Unit
                404 -> throw PairingException(PairingException.Kind.Missing)
                else -> throw PairingException(PairingException.Kind.Unavailable)
            }
        }

    private data class StatusOnly(val code: Int)

    /** POST a JSON body; returns the bare status code (caller decides what's 2xx). */
    @Throws(IOException::class)
    private fun post(path: String, json: JSONObject, bearer: String = ""): StatusOnly {
        val builder = Request.Builder().url(baseUrl.trimEnd('/') + path)
            .post(json.toString().toRequestBody(JSON))
        if (bearer.isNotBlank()) {
            builder.header("Authorization", "Bearer $bearer")
        }
        return send(builder.build()).use {
            it.body?.string()
            StatusOnly(it.code)
        }
    }

    /** Runs [request]; a backend that can't be reached is PairingException(Unavailable). */
    private fun send(request: Request): Response =
        try {
            http.newCall(request).execute()
        } catch (e: IOException) {
            throw PairingException(PairingException.Kind.Unavailable)
        }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        fun defaultClient() = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .build()
    }
}
