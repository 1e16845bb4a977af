/*
 * Builds the outgoing JSON text messages for a realtime speech session and maps each incoming
 * server frame to a QwenRealtimeEvent, with no socket or state involved. The send helpers return
 * strings ready to transmit: session setup, Base64 audio frames, response cancel and create, and
 * one item per history turn. parse routes on the "type" field. Final-text events fall back between
 * "transcript" and "text" via firstNonBlank, and response.done collects text from nested output
 * content through assistantTranscriptFrom.
 */
package me.rensalio.xiaotonghua.voice

import java.util.Base64
import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.llm.ChatTurn
import org.json.JSONArray
import org.json.JSONObject

/**
 * 阿里云百炼实时语音的**纯协议转换**：把事件构造、转录文本拼装与服务端 JSON 解析从 WebSocket **解耦**，
 * 让协议分支成为可单测的纯函数。
 *
 * 约定（均为可直接发送 / 入队的 JSON 文本，音频以 Base64 编码的 PCM 传输）：
 *  - [sessionUpdate]：声明 modalities(text+audio)、voice、pcm 音频格式、server VAD 与上下文轮数；
 *  - [appendAudio] / [cancelResponse] / [createResponse]；
 *  - 服务端事件 → [QwenRealtimeEvent]；未知事件或非 JSON 为 [QwenRealtimeEvent.Ignored]。
 */
object QwenRealtimeProtocol {
    /** 默认实时模型。 */
    const val DEFAULT_MODEL = "qwen-audio-3.0-realtime-flash"
    /** 默认音色。 */
    const val DEFAULT_VOICE = "longanqian"

    /** 麦克风：16 kHz */
    const val INPUT_SAMPLE_RATE = 16000

    /** 服务端语音活动检测（VAD）参数：判定阈值与判停所需的静音时长。 */
    const val VAD_THRESHOLD = 0.5
    const val SILENCE_DURATION_MS = 600

    /** 扬声器：输出 24 kHz */
    const val OUTPUT_SAMPLE_RATE = 24000

    /** 串流帧大小：3.2 KB ≈ 100 ms（16 kHz PCM16）。 */
    const val FRAME_BYTES = 3200

    /** 注入对话上下文的最大轮数。 */
    const val MAX_HISTORY_TURNS = 8

    /** `session.update`：声明文本+语音输出、音色、指令、pcm 格式、server VAD 与上下文轮数。 */
    fun sessionUpdate(instructions: String, voice: String = DEFAULT_VOICE): String {
        // server VAD：由服务端按阈值与静音时长切分语音段。
        val turnDetection = JSONObject()
            .put("type", "server_vad")
            .put("threshold", VAD_THRESHOLD)
            .put("silence_duration_ms", SILENCE_DURATION_MS)
        // The sample-rate constants are not written into this message; only the format name "pcm"
        // is sent for both directions.
        val session = JSONObject()
            .put("modalities", JSONArray().put("text").put("audio"))
            .put("voice", voice)
            .put("instructions", instructions)
            .put("input_audio_format", "pcm")
            .put("output_audio_format", "pcm")
            .put("turn_detection", turnDetection)
            .put("max_history_turns", MAX_HISTORY_TURNS)
        // The session settings sit under a "session" key next to the event type, serialized as one
        // compact JSON string.
        return JSONObject().put("type", "session.update").put("session", session).toString()
    }

    /** `input_audio_buffer.append`：把一帧 PCM16 上行。 */
    fun appendAudio(pcm: ByteArray): String =
        JSONObject()
            .put("type", "input_audio_buffer.append")
            .put("audio", Base64.getEncoder().encodeToString(pcm))
            .toString()

    /** `response.cancel`：取消进行中的助手响应。 */
    fun cancelResponse(): String = JSONObject().put("type", "response.cancel").toString()

    /** `response.create`：启动一次助手响应（不强制指定 modalities，按 session 的 text+audio 出字幕 + 语音）。 */
    fun createResponse(): String = JSONObject().put("type", "response.create").toString()

    /**
     * 把最近 [MAX_HISTORY_TURNS] 轮对话拼成实时会话初始化上下文，每轮一条 `conversation.item.create`。
     * user 轮 → role=user + `input_text`；assistant 轮 → role=assistant + `output_text`。空白消息跳过。
     */
    fun historyItems(turns: List<ChatTurn>): List<String> =
        turns.takeLast(MAX_HISTORY_TURNS).mapNotNull { turn ->
            val text = turn.text.trim()
            // takeLast runs before this blank filter, so blank turns still use up history slots.
            // For example, of 10 turns the last 8 are kept, and if one of those is whitespace
            // only, 7 items are produced.
            if (text.isEmpty()) null
            else {
                // User text is sent as input_text and assistant text as output_text, so history
                // replays with the same roles the turns had.
                val (role, type) =
                    when (turn.role) {
                        ChatRole.User -> "user" to "input_text"
                        ChatRole.Assistant -> "assistant" to "output_text"
                    }
                // Each turn becomes its own JSON string, in the same order as the input list, with
                // trimmed text as the single content entry.
                JSONObject()
                    .put("type", "conversation.item.create")
                    .put(
                        "item",
                        JSONObject()
                            .put("type", "message")
                            .put("role", role)
                            .put(
                                "content",
                                JSONArray().put(JSONObject().put("type", type).put("text", text)),
                            ),
                    )
                    .toString()
            }
        }

    /**
     * 把一帧服务端 JSON 文本解析成 [QwenRealtimeEvent]。未知事件 / 非 JSON → [QwenRealtimeEvent.Ignored]。
     */
    fun parse(raw: String): QwenRealtimeEvent {
        // Any parse failure, including non-JSON text, ends here as Ignored instead of propagating.
        val json = try {
            JSONObject(raw)
        } catch (_: Throwable) {
            return QwenRealtimeEvent.Ignored
        }
        // A missing type yields "" and falls to Ignored. Delta transcript events pass their text
        // untrimmed and possibly empty, while the done and completed variants are trimmed by
        // firstNonBlank.
        return when (json.optString("type")) {
            "session.created", "session.updated" -> QwenRealtimeEvent.SessionReady
            "response.created" -> QwenRealtimeEvent.ResponseCreated
            "response.audio.delta" -> {
                val b64 = json.optString("delta")
                // A blank audio delta is dropped rather than delivered as an empty audio chunk.
                if (b64.isBlank()) QwenRealtimeEvent.Ignored
                else QwenRealtimeEvent.AudioDelta(Base64.getDecoder().decode(b64))
            }
            "response.audio_transcript.delta", "response.text.delta" ->
                QwenRealtimeEvent.AssistantTranscript(json.optString("delta"), isFinal = false)
            "response.audio_transcript.done" ->
                QwenRealtimeEvent.AssistantTranscript(
                    firstNonBlank(json.optString("transcript"), json.optString("text")),
                    isFinal = true,
                )
            "response.text.done" ->
                QwenRealtimeEvent.AssistantTranscript(
                    firstNonBlank(json.optString("text"), json.optString("transcript")),
                    isFinal = true,
                )
            "response.content_part.done" -> {
                // 最终文本取 part 的 transcript，其次 text；都为空则忽略。
                val part = json.optJSONObject("part")
                // If part is absent, both candidates are "" and the result is empty, so the next
                // line returns Ignored.
                val text = firstNonBlank(part?.optString("transcript").orEmpty(), part?.optString("text").orEmpty())
                if (text.isEmpty()) QwenRealtimeEvent.Ignored else QwenRealtimeEvent.AssistantTranscript(text, isFinal = true)
            }
            // response.done 携带最终响应对象（可能含输出文本）；status 缺省时视为 completed。
            "response.done" -> {
                // If response is missing, the transcript is "" and the status falls back below.
                val resp = json.optJSONObject("response")
                // Both a missing response object and a blank status string become "completed".
                val status = resp?.optString("status")?.ifBlank { "completed" } ?: "completed"
                QwenRealtimeEvent.ResponseDone(status, assistantTranscriptFrom(resp))
            }
            "input_audio_buffer.speech_started" -> QwenRealtimeEvent.SpeechStarted
            // 用户语音转录：.delta 为流式增量，.completed 为最终文本。
            "conversation.item.input_audio_transcription.delta" ->
                QwenRealtimeEvent.UserTranscript(userTranscriptDelta(json), isFinal = false)
            "conversation.item.input_audio_transcription.completed" -> {
                // Unlike content_part.done, an empty final user transcript is still emitted with
                // isFinal = true.
                val text = firstNonBlank(json.optString("transcript"), json.optString("text"))
                QwenRealtimeEvent.UserTranscript(text, isFinal = true)
            }
            "error" -> {
                // If the error object is missing, code, message and type all become empty strings.
                val err = json.optJSONObject("error")
                QwenRealtimeEvent.Failed(
                    code = err?.optString("code").orEmpty(),
                    rawMessage = err?.optString("message").orEmpty(),
                    errorType = err?.optString("type").orEmpty(),
                )
            }
            else -> QwenRealtimeEvent.Ignored
        }
    }

    /**
     * 取用户转录增量：依次尝试 text+stash、delta、transcript，返回第一个非空白的（已去首尾空白）。
     */
    private fun userTranscriptDelta(json: JSONObject): String =
        firstNonBlank(
            json.optString("text") + json.optString("stash"),
            json.optString("delta"),
            json.optString("transcript"),
        )

    /** 从 `response.done.response.output[].content[]` 拼出助手最终转录（transcript/text）。 */
    private fun assistantTranscriptFrom(response: JSONObject?): String {
        // A null response, a missing output array, or non-object entries all contribute nothing,
        // so the result can be "".
        if (response == null) return ""
        val output = response.optJSONArray("output") ?: return ""
        val sb = StringBuilder()
        for (i in 0 until output.length()) {
            val item = output.optJSONObject(i) ?: continue
            val content = item.optJSONArray("content") ?: continue
            for (j in 0 until content.length()) {
                val part = content.optJSONObject(j) ?: continue
                // Each part prefers transcript over text, trimmed.
                val t = firstNonBlank(part.optString("transcript"), part.optString("text"))
                // Parts are joined with no separator. For example, " Hello" and "world " become
                // "Helloworld".
                if (t.isNotEmpty()) sb.append(t)
            }
        }
        return sb.toString()
    }

    /**
     * Returns the first argument that is not blank, trimmed, or "" if none qualify. For example,
     * ("  ", " hi ", "x") gives "hi".
     */
    private fun firstNonBlank(vararg ss: String): String =
        ss.firstOrNull { it.trim().isNotEmpty() }?.trim().orEmpty()
}
