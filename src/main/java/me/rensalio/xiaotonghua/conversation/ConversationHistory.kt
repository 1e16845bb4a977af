package me.rensalio.xiaotonghua.conversation

import me.rensalio.xiaotonghua.chat.TextChatBubble
import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.llm.ChatTurn
import me.rensalio.xiaotonghua.voiceprint.SpeakerKind

/**
 * The one in-process conversation that voice calls and text chat share, so switching between
 * them keeps the context. Sessions append from their own coroutines, so every access locks.
 */
class ConversationHistory {
    private val turns = ArrayList<ChatTurn>()

    /** Called once a user turn is appended together with its answer. */
    var onPairAppended: ((user: ChatTurn, assistant: ChatTurn) -> Unit)? = null

    /**
     * Appends one exchange. A blank side adds no turn, so a greeting with no child line or a
     * child line cut off before the answer stays one-sided.
     */
    fun append(user: String, assistant: String, speaker: SpeakerKind = SpeakerKind.Child) {
        val userTurn = user.trim().takeIf { it.isNotEmpty() }?.let { ChatTurn(ChatRole.User, it, speaker) }
        val assistantTurn = assistant.trim().takeIf { it.isNotEmpty() }?.let { ChatTurn(ChatRole.Assistant, it) }
        synchronized(turns) {
            userTurn?.let { turns.add(it) }
            assistantTurn?.let { turns.add(it) }
        }
        // Outside the lock: the callback may write to storage.
        if (userTurn != null && assistantTurn != null) onPairAppended?.invoke(userTurn, assistantTurn)
    }

    fun snapshot(): List<ChatTurn> = synchronized(turns) { turns.toList() }

    /** Replaces the history with [restored] turns (from the saved transcript). */
    fun restore(restored: List<ChatTurn>) {
        synchronized(turns) {
            turns.clear()
            turns.addAll(restored)
        }
    }

    fun clear() = synchronized(turns) { turns.clear() }

    fun isEmpty(): Boolean = synchronized(turns) { turns.isEmpty() }

    /** The last [max] turns as chat bubbles, oldest first. */
    fun toBubbles(max: Int): List<TextChatBubble> =
        snapshot().takeLast(max.coerceAtLeast(0)).map { TextChatBubble(it.role, it.text) }
}
