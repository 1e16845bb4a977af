/*
 * Builds Bailian WebSocket endpoint URLs, task ids and Bearer headers, plus the OkHttp client
 * BailianAsrClient uses by default.
 */
package me.rensalio.xiaotonghua.voice

import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object BailianWs {
    fun websocketUrl(httpBase: String): String {
        var base = httpBase.trim().trimEnd('/')
        base = when {
            base.startsWith("https://", ignoreCase = true) -> "wss://" + base.removePrefix("https://").removePrefix("HTTPS://")
            base.startsWith("http://", ignoreCase = true) -> "ws://" + base.removePrefix("http://").removePrefix("HTTP://")
            base.startsWith("wss://", ignoreCase = true) || base.startsWith("ws://", ignoreCase = true) -> base
            else -> "wss://" + base
        }.trimEnd('/')
        return if (base.endsWith("/api-ws/v1/inference")) base else "$base/api-ws/v1/inference"
    }

    fun realtimeUrl(httpBase: String, model: String): String {
        var base = httpBase.trim().trimEnd('/')
        base = when {
            base.startsWith("https://", ignoreCase = true) -> "wss://" + base.removePrefix("https://").removePrefix("HTTPS://")
            base.startsWith("http://", ignoreCase = true) -> "ws://" + base.removePrefix("http://").removePrefix("HTTP://")
            base.startsWith("wss://", ignoreCase = true) || base.startsWith("ws://", ignoreCase = true) -> base
            else -> "wss://" + base
        }.trimEnd('/')
        // Either endpoint path is stripped, so a base saved for inference also yields a realtime
        // URL.
        base = base.removeSuffix("/api-ws/v1/inference").removeSuffix("/api-ws/v1/realtime")
        return "$base/api-ws/v1/realtime?model=$model"
    }

    /**
     * A random UUID without dashes, 32 hex characters.
     */
    fun newTaskId(): String = UUID.randomUUID().toString().replace("-", "")

    fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    fun authHeader(apiKey: String) = "Bearer ${apiKey.trim()}"
}
