/*
 * Calls a backend's device endpoints over OkHttp, sending the device token in a "Device <token>"
 * Authorization header on every request. The lease, settle and debitText calls post a JSON body
 * through post, which returns the status code and body text; config builds its own GET and goes
 * through send directly. Network failures surface from send as DeviceApiException with kind
 * Unavailable. lease and debitText share one status mapping: 403 is QuietHours, 402 is DailyCap or
 * Empty, and any other non-200 code is Unavailable. Each public call runs on Dispatchers.IO
 * because execute blocks the thread.
 */
package me.rensalio.xiaotonghua.parent

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Any trailing slashes on baseUrl are trimmed wherever a URL is built, so a base of "host/" joined
 * with "/v1/device/lease" still has one slash.
 */
class DeviceApi(
    private val baseUrl: String = "https://app-api.example",
    private val http: OkHttpClient = PairingClient.defaultClient(),
) {
    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    suspend fun lease(deviceToken: String): DeviceLease = withContext(Dispatchers.IO) {
        val (code, body) = post("/v1/device/lease", JSONObject(), deviceToken)
        when (code) {
            200 -> {
                val json = JSONObject(body)
                // optString and optLong give "" and 0 for missing fields, so a 200 body of "{}"
                // yields a lease with a blank id and zero seconds.
                DeviceLease(json.optString("leaseId"), json.optLong("heldSeconds"))
            }
            403 -> throw DeviceApiException(DeviceApiException.Kind.QuietHours)
            402 -> {
                // A blank 402 body becomes "{}" so parsing doesn't throw, which gives Empty; only
                // an error value of exactly "daily_cap" gives DailyCap.
                val json = JSONObject(body.ifBlank { "{}" })
                throw DeviceApiException(
                    if (json.optString("error") == "daily_cap") DeviceApiException.Kind.DailyCap
                    else DeviceApiException.Kind.Empty,
                )
            }
            else -> throw DeviceApiException(DeviceApiException.Kind.Unavailable)
        }
    }

    /**
     * Returns the raw status code and body without checking them, so the caller decides what
     * counts as success.
     */
    suspend fun settle(
        deviceToken: String,
        leaseId: String,
        usedSeconds: Long,
        topics: List<String>,
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        post(
            "/v1/device/settle",
            JSONObject().put("leaseId", leaseId).put("usedSeconds", usedSeconds).put("topics", JSONArray(topics)),
            deviceToken,
        )
    }

    suspend fun debitText(deviceToken: String): Unit = withContext(Dispatchers.IO) {
        val (code, body) = post("/v1/device/text", JSONObject(), deviceToken)
        when (code) {
            200 -> Unit
            403 -> throw DeviceApiException(DeviceApiException.Kind.QuietHours)
            402 -> {
                val json = JSONObject(body.ifBlank { "{}" })
                throw DeviceApiException(
                    if (json.optString("error") == "daily_cap") DeviceApiException.Kind.DailyCap
                    else DeviceApiException.Kind.Empty,
                )
            }
            else -> throw DeviceApiException(DeviceApiException.Kind.Unavailable)
        }
    }

    suspend fun config(deviceToken: String): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/v1/device/config")
            .header("Authorization", "Device $deviceToken")
            .get()
            .build()
        send(request).use { response ->
            val body = response.body?.string().orEmpty()
            // The success test here accepts any 2xx code, unlike lease and debitText, which need
            // exactly 200.
            if (!response.isSuccessful) throw DeviceApiException(DeviceApiException.Kind.Unavailable)
            JSONObject(body)
        }
    }

    /** Runs [request]; a backend that can't be reached is DeviceApiException(Unavailable). */
    private fun send(request: Request): Response =
        try {
            http.newCall(request).execute()
        } catch (e: IOException) {
            throw DeviceApiException(DeviceApiException.Kind.Unavailable)
        }

    /** Posts [json] with the device token and returns the status code and body text. */
    private fun post(path: String, json: JSONObject, deviceToken: String): Pair<Int, String> {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}$path")
            .header("Authorization", "Device $deviceToken")
            .post(json.toString().toRequestBody(JSON))
            .build()
        // The body is read into a string inside use, so the response is closed only after the text
        // has been taken.
        return send(request).use { it.code to (it.body?.string().orEmpty()) }
    }
}
