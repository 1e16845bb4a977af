/*
 * Stands in for a chat provider by returning a canned reply after a fixed delay. The reply comes
 * from keyword checks on the user's text, or otherwise rotates through REPLIES by history length.
 * Streaming emits the same reply in four-character slices with short pauses.
 */
package me.rensalio.xiaotonghua.llm

import kotlinx.coroutines.delay

/** Canned conversation with simulated delays, used in place of a real provider. */
class StubDeepSeekClient : LlmClient {
    override val providerName: String = "DeepSeek (stub)"
    override val isStub: Boolean = true

    override suspend fun reply(systemPrompt: String, history: List<ChatTurn>, userText: String): String {
        delay(450)
        return cannedReply(history, userText)
    }

    override suspend fun replyStreaming(
        systemPrompt: String,
        history: List<ChatTurn>,
        userText: String,
        onDelta: (String) -> Unit
    ): String {
        delay(120)
        val text = cannedReply(history, userText)
        // A 10-char reply gives deltas of 4, 4 and 2 chars, with a 30 ms pause after each of the
        // first two but not after the last.
        var i = 0
        while (i < text.length) {
            val end = (i + 4).coerceAtMost(text.length)
            onDelta(text.substring(i, end))
            if (end < text.length) delay(30)
            i = end
        }
        return text
    }

    private fun cannedReply(history: List<ChatTurn>, userText: String): String {
        val trimmed = userText.trim()
        // Checks run in order, so input containing both a farewell and the name keyword gets the
        // farewell reply.
        if ("再见" in trimmed || "拜拜" in trimmed) {
            return "好呀，小安也跟你说再见。去找爸爸妈妈抱一下，我们下次再打电话。"
        }
        if ("名字" in trimmed) {
            return "我是小安，是你的大朋友。你今天想聊什么呀？"
        }
        if (trimmed.isEmpty()) {
            return "小安在这儿。你想跟小安说什么，都可以慢慢说。"
        }
        // History of 0 turns picks the first entry; 5 turns picks the second, since 5 % 4 is 1.
        return REPLIES[history.size % REPLIES.size]
    }

    private companion object {
        private val REPLIES = listOf(
            "然后呢？我还想听下去。",
            "嗯，小安听见了。你再说一点，好不好？",
            "听起来你今天过得很认真呀。还想告诉小安一件小事吗？",
            "好呀。那我们看看窗外是什么颜色的，你看到了什么？",
        )
    }
}
