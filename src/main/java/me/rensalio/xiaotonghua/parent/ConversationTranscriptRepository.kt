package me.rensalio.xiaotonghua.parent

import me.rensalio.xiaotonghua.conversation.ConversationTranscript
import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.llm.ChatTurn

/**
 * Keeps the recent conversation, encrypted on this device, so the next session can pick it up.
 * Each answered pair is written as it happens, and the whole session again when it ends.
 */
class ConversationTranscriptRepository(
    private val secrets: SecureSecretsStore,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val lock = Any()

    fun recordPair(user: String, assistant: String) {
        synchronized(lock) {
            val stored = ConversationTranscript.decode(secrets.readConversationTranscript())?.turns.orEmpty()
            save(stored + ChatTurn(ChatRole.User, user) + ChatTurn(ChatRole.Assistant, assistant))
        }
    }

    /** Writes a finished session's turns; an empty session leaves the stored transcript alone. */
    fun flush(turns: List<ChatTurn>) {
        if (turns.isEmpty()) return
        synchronized(lock) { save(turns) }
    }

    /** The stored turns if they are recent enough to continue, else none. */
    fun loadForSession(): List<ChatTurn> {
        val saved = ConversationTranscript.decode(secrets.readConversationTranscript()) ?: return emptyList()
        if (now() - saved.savedAtMs > ConversationTranscript.RESUME_WINDOW_MS) return emptyList()
        return saved.turns
    }

    fun forget() = synchronized(lock) { secrets.clearConversationTranscript() }

    private fun save(turns: List<ChatTurn>) {
        secrets.setConversationTranscript(ConversationTranscript.encode(turns, now()))
    }
}
