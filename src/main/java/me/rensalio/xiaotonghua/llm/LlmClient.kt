package me.rensalio.xiaotonghua.llm

/** Conversation client contract. */
interface LlmClient {
    val providerName: String
    val isStub: Boolean

    /** Returns the assistant's reply as a single block. */
    suspend fun reply(systemPrompt: String, history: List<ChatTurn>, userText: String): String

    /**
     * Optional streaming path. Default implementation just calls [reply] and emits
     * the full text as one chunk when it is not empty.
     */
    suspend fun replyStreaming(
        systemPrompt: String,
        history: List<ChatTurn>,
        userText: String,
        onDelta: (String) -> Unit
    ): String {
        val text = reply(systemPrompt, history, userText)
        // An empty reply is returned without calling onDelta, so callers must not rely on at least
        // one chunk arriving.
        if (text.isNotEmpty()) onDelta(text)
        return text
    }
}
