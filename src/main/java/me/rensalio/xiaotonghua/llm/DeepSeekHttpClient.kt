/*
 * Sends a conversation to a DeepSeek chat-completions endpoint and returns the assistant's text,
 * either in one piece or as streamed deltas. Both paths take a fresh settings snapshot on each
 * call and build the same JSON through buildRequest. They differ only in the stream flag and in
 * how the response body is read. HTTP status codes and IOExceptions become kid-friendly message
 * strings thrown as IllegalStateException, while a blank API key fails first with
 * IllegalArgumentException.
 */
package me.rensalio.xiaotonghua.llm

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.rensalio.xiaotonghua.parent.ParentSettings

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * DeepSeek implementation over HTTP: POST /chat/completions with system prompt, history
 * and the new user text. `reply()` reads the whole response; `replyStreaming()` reads the
 * server-sent event stream and hands each content delta to `onDelta` as it arrives.
 */
class DeepSeekHttpClient(
    private val settings: () -> ParentSettings,
    private val http: OkHttpClient = defaultClient(),
) : LlmClient {

    override val providerName = "DeepSeek"
    override val isStub = false

    override suspend fun reply(systemPrompt: String, history: List<ChatTurn>, userText: String): String =
        withContext(Dispatchers.IO) {
            // The settings are read once per call, so the key, model and base URL all come from
            // one consistent snapshot, and changes made in parent settings take effect on the next
            // call.
            val snapshot = settings()
            val key = snapshot.deepseekApiKey.trim()
            // This check sits outside the try, so a missing key never reaches the network and is
            // not turned into a network error.
            if (key.isEmpty()) {
                throw IllegalArgumentException(KidFriendlyErrors.MISSING_KEY)
            }
            val request = buildRequest(snapshot, key, systemPrompt, history, userText, stream = false)
            try {
                http.newCall(request).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        throw IllegalStateException(friendlyHttpError(resp.code))
                    }
                    parseAssistantText(body)
                }
            } catch (e: IOException) {
                // Only IOExceptions are mapped here; the IllegalStateException thrown for a bad
                // status inside use is not an IOException, so it passes through unchanged.
                throw IllegalStateException(friendlyNetworkError(e), e)
            }
        }

    override suspend fun replyStreaming(
        systemPrompt: String,
        history: List<ChatTurn>,
        userText: String,
        onDelta: (String) -> Unit,
    ): String =
        withContext(Dispatchers.IO) {
            val snapshot = settings()
            val key = snapshot.deepseekApiKey.trim()
            if (key.isEmpty()) {
                throw IllegalArgumentException(KidFriendlyErrors.MISSING_KEY)
            }
            val request = buildRequest(snapshot, key, systemPrompt, history, userText, stream = true)
            try {
                http.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        resp.body?.close()
                        throw IllegalStateException(friendlyHttpError(resp.code))
                    }
                    // A response without a body is thrown as an error, whereas a stream that
                    // yields no text at all returns the EMPTY_REPLY text as the reply.
                    val source = resp.body?.source()
                        ?: throw IllegalStateException(KidFriendlyErrors.EMPTY_REPLY)
                    val full = StringBuilder()
                    source.use {
                        while (!it.exhausted()) {
                            val line = it.readUtf8Line() ?: break
                            // Blank lines separate server-sent events and lines starting with ":"
                            // are comments, so neither carries content.
                            if (line.isEmpty() || line.startsWith(":")) continue
                            if (!line.startsWith("data:")) continue
                            // For example, "data: {...}" loses its five-character "data:" prefix
                            // and the space, leaving the JSON chunk.
                            val data = line.substring(5).trim()
                            if (data.isEmpty()) continue
                            if (data == "[DONE]") break
                            val delta = parseDeltaContent(data) ?: continue
                            if (delta.isEmpty()) continue
                            full.append(delta)
                            // onDelta runs on the IO dispatcher thread, once per non-empty chunk,
                            // before the stream has finished.
                            onDelta(delta)
                        }
                    }
                    // Deltas are passed on untrimmed, but the returned full text is trimmed, so it
                    // can differ from their concatenation at the ends.
                    full.toString().trim().ifEmpty { KidFriendlyErrors.EMPTY_REPLY }
                }
            } catch (e: IOException) {
                throw IllegalStateException(friendlyNetworkError(e), e)
            }
        }

    private fun buildRequest(
        snapshot: ParentSettings,
        key: String,
        systemPrompt: String,
        history: List<ChatTurn>,
        userText: String,
        stream: Boolean,
    ): Request {
        // The order is system prompt, then history oldest first, then the new user text; every
        // role other than User is sent as "assistant", and the speaker field is not sent.
        val messages = JSONArray()
        messages.put(JSONObject().put("role", "system").put("content", systemPrompt))
        history.forEach { turn ->
            val role = if (turn.role == ChatRole.User) "user" else "assistant"
            messages.put(JSONObject().put("role", role).put("content", turn.text))
        }
        messages.put(JSONObject().put("role", "user").put("content", userText))

        // max_tokens 160 caps how long one reply can be.
        val payload = JSONObject()
            .put("model", snapshot.deepseekModel)
            .put("messages", messages)
            .put("max_tokens", 160)
            .put("temperature", 0.7)
            .put("stream", stream)
        // Turn off thinking; only sent for v4/reasoner models.
        if (supportsThinkingToggle(snapshot.deepseekModel)) {
            payload.put("thinking", JSONObject().put("type", "disabled"))
        }
        // Trailing slashes are dropped so that a base URL ending in "/v1/" gives
        // ".../v1/chat/completions" rather than a double slash.
        val url = snapshot.deepseekBaseUrl.trimEnd('/') + "/chat/completions"
        val builder = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $key")
            .header("Content-Type", "application/json")
            .header("Accept", if (stream) "text/event-stream" else "application/json")
        return builder.post(payload.toString().toRequestBody(JSON_MEDIA)).build()
    }

    private fun parseAssistantText(body: String): String {
        val root = JSONObject(body)
        val choices = root.optJSONArray("choices")
        // A missing or empty choices array leaves content null, which ends as EMPTY_REPLY.
        val first = choices?.optJSONObject(0)
        // A JSON null content is no text; optString would give the word "null".
        val content = first?.optJSONObject("message")?.takeUnless { it.isNull("content") }?.optString("content")
        return content.orEmpty().trim()
            .ifEmpty { KidFriendlyErrors.EMPTY_REPLY }
    }

    /**
     * Any parse error becomes null, so one bad chunk never aborts the stream. So does a JSON null
     * content, as a reasoning model streams while it thinks.
     */
    private fun parseDeltaContent(data: String): String? = runCatching {
        val root = JSONObject(data)
        val choices = root.optJSONArray("choices") ?: return@runCatching null
        val first = choices.optJSONObject(0) ?: return@runCatching null
        val delta = first.optJSONObject("delta") ?: return@runCatching null
        // An empty string is treated like null, so the caller skips it.
        delta.takeUnless { it.isNull("content") }?.optString("content")?.takeIf { it.isNotEmpty() }
    }.getOrNull()

    /**
     * For example, 401 and 403 both mean a rejected key, while 500 falls through to
     * httpOther(500), whose message carries the code.
     */
    private fun friendlyHttpError(code: Int): String = when (code) {
        401, 403 -> KidFriendlyErrors.BAD_KEY
        429 -> KidFriendlyErrors.RATE_LIMIT
        else -> KidFriendlyErrors.httpOther(code)
    }

    /**
     * Failures to resolve, connect or get a reply in time count as a slow network; any other
     * IOException counts as a broken one.
     */
    private fun friendlyNetworkError(error: IOException): String = when (error) {
        is UnknownHostException,
        is SocketTimeoutException,
        is ConnectException -> KidFriendlyErrors.NETWORK_SLOW
        else -> KidFriendlyErrors.NETWORK_BROKEN
    }

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /**
         * OkHttp's read timeout limits each wait for data, so for a stream it bounds the gap
         * between chunks, not the length of the whole reply.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()

        /**
         * Whether [model] gets the DeepSeek `thinking` parameter: true for v4 / reasoner
         * models, which [buildRequest] keys off.
         */
        internal fun supportsThinkingToggle(model: String): Boolean {
            // The match is a case-insensitive substring: " V4-Pro " becomes "v4-pro" and matches,
            // "deepseek-reasoner" matches, "deepseek-chat" does not.
            val m = model.trim().lowercase()
            return "v4" in m || "reasoner" in m
        }
    }
}
