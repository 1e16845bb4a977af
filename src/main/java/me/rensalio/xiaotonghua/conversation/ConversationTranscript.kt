package me.rensalio.xiaotonghua.conversation

import java.util.concurrent.atomic.AtomicBoolean
import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.llm.ChatTurn
import me.rensalio.xiaotonghua.voiceprint.SpeakerKind
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stored form of the recent conversation: the last [MAX_TURNS] turns and when they were
 * saved. A new session within [RESUME_WINDOW_MS] of the save picks the conversation up again.
 */
object ConversationTranscript {
    const val MAX_TURNS = 40
    const val RESUME_WINDOW_MS = 30 * 60 * 1000L

    data class Saved(val turns: List<ChatTurn>, val savedAtMs: Long)

    private val started = AtomicBoolean(false)

    /**
     * The stored transcript is retained across a process start; [onFirstOpen] runs for the first
     * store opened in this process only.
     */
    fun retainOnStartup(onFirstOpen: () -> Unit) {
        if (started.compareAndSet(false, true)) onFirstOpen()
    }

    fun encode(turns: List<ChatTurn>, savedAtMs: Long): String {
        val arr = JSONArray()
        turns.takeLast(MAX_TURNS).forEach { turn ->
            arr.put(
                JSONObject()
                    .put("role", if (turn.role == ChatRole.User) "user" else "assistant")
                    .put("text", turn.text)
                    .put("speaker", turn.speaker.name),
            )
        }
        return JSONObject().put("savedAt", savedAtMs).put("turns", arr).toString()
    }

    /** Null for a missing or unreadable transcript. */
    fun decode(json: String?): Saved? {
        if (json.isNullOrBlank()) return null
        return runCatching {
            val root = JSONObject(json)
            val arr = root.getJSONArray("turns")
            val turns = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                ChatTurn(
                    role = if (o.getString("role") == "user") ChatRole.User else ChatRole.Assistant,
                    text = o.getString("text"),
                    speaker = runCatching { SpeakerKind.valueOf(o.optString("speaker")) }.getOrDefault(SpeakerKind.Child),
                )
            }
            Saved(turns, root.optLong("savedAt", 0L))
        }.getOrNull()
    }
}
