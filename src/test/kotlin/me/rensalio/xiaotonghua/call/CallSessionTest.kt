package me.rensalio.xiaotonghua.call

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import me.rensalio.xiaotonghua.conversation.ConversationHistory
import me.rensalio.xiaotonghua.llm.ChatTurn
import me.rensalio.xiaotonghua.llm.LlmClient
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.voice.AsrClient
import me.rensalio.xiaotonghua.voice.StubTtsClient
import me.rensalio.xiaotonghua.voice.TranscriptListener
import org.junit.Assert.assertEquals
import org.junit.Test

/** What a voice call hears of the child, turn by turn, with the child's speech scripted. */
class CallSessionTest {
    /** Each start() hears the next script's partial transcripts, in order. */
    private class ScriptedAsr(private val scripts: List<List<String>>) : AsrClient {
        override val providerName = "scripted"
        override val isStub = true
        private val starts = AtomicInteger()

        override suspend fun start(listener: TranscriptListener) {
            scripts.getOrNull(starts.getAndIncrement())?.forEach { listener.onTranscript(it, false) }
        }

        override suspend fun stop() = Unit
    }

    /** Answers in two sentences, the second [restMs] after the first, and keeps what it heard. */
    private class TwoSentenceLlm(private val restMs: Long) : LlmClient {
        override val providerName = "two sentences"
        override val isStub = true
        val heard = CopyOnWriteArrayList<String>()

        override suspend fun reply(systemPrompt: String, history: List<ChatTurn>, userText: String) =
            error("the call streams its replies")

        override suspend fun replyStreaming(
            systemPrompt: String,
            history: List<ChatTurn>,
            userText: String,
            onDelta: (String) -> Unit,
        ): String {
            heard += userText
            onDelta("好呀。")
            delay(restMs)
            onDelta("我们接着说。")
            return "好呀。我们接着说。"
        }
    }

    /** Runs a call over [scripts] until the companion has heard [turns] utterances. */
    private fun heardInCall(scripts: List<List<String>>, restMs: Long, turns: Int): List<String> {
        val llm = TwoSentenceLlm(restMs)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val call = CallSession(
            asr = ScriptedAsr(scripts),
            tts = StubTtsClient(),
            llm = llm,
            systemPrompt = "",
            scope = scope,
            settings = { ParentSettings() },
            history = ConversationHistory(),
        )
        call.start()
        try {
            repeat(300) {
                if (llm.heard.size >= turns) return llm.heard.take(turns)
                Thread.sleep(50)
            }
            throw AssertionError("heard only ${llm.heard}")
        } finally {
            call.hangup()
            scope.cancel()
        }
    }

    @Test
    fun aShorterPartialOfTheSameSentenceIsACorrectionNotMoreSpeech() {
        assertEquals(listOf("你好吗"), heardInCall(listOf(listOf("你好吗", "你好")), restMs = 0, turns = 1))
    }

    @Test
    fun aChildWhoInterruptsIsHeardOutBeforeTheNextReply() {
        // The child cuts in while the reply still streams, and goes on talking after it has ended.
        val scripts = listOf(listOf("讲个故事"), listOf("我还想"), listOf("听恐龙"))
        assertEquals(listOf("讲个故事", "我还想听恐龙"), heardInCall(scripts, restMs = 1_500, turns = 2))
    }
}
