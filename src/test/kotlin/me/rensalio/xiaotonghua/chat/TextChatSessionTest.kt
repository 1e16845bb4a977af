/*
 * Runs TextChatSession on runTest's virtual time, with StubDeepSeekClient answering and no speech.
 * The settings lambda reads a mutable field that onUsageTick grows, so the session sees its own
 * usage. onBeforeHistoryClear copies turns into cleared, and the shared ConversationHistory shows
 * what survives a mode switch or a daily-limit end.
 */
package me.rensalio.xiaotonghua.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import me.rensalio.xiaotonghua.conversation.ConversationHistory
import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.llm.ChatTurn
import me.rensalio.xiaotonghua.llm.StubDeepSeekClient
import me.rensalio.xiaotonghua.parent.ParentSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class TextChatSessionTest {
    /**
     * A one-minute limit: 60 used seconds is already at it, and 61 s of chatting passes it.
     */
    private var settings = ParentSettings(dailyLimitMinutes = 1)
    private val history = ConversationHistory()
    private val cleared = mutableListOf<List<ChatTurn>>()

    /**
     * Each call builds a new session over the same settings and history fields. backgroundScope
     * ties it to runTest, so it is cancelled when the test ends.
     */
    private fun TestScope.session() = TextChatSession(
        llm = StubDeepSeekClient(),
        tts = null,
        systemPrompt = "",
        // Like the view model's Main.immediate: a send starts its turn before returning.
        scope = CoroutineScope(backgroundScope.coroutineContext + UnconfinedTestDispatcher(testScheduler)),
        settings = { settings },
        history = history,
        onUsageTick = { settings = settings.copy(usedSecondsToday = settings.usedSecondsToday + it) },
        onBeforeHistoryClear = { cleared += it },
    )

    @Test
    fun aTurnGoesThroughThinkingToTheReply() = runTest {
        val chat = session()
        history.append("我叫豆豆", "你好豆豆")
        chat.start()
        assertEquals(TextChatPhase.WaitingForChild, (chat.state.value as TextChatState.Active).phase)
        assertEquals(2, (chat.state.value as TextChatState.Active).bubbles.size) // seeded from the shared history

        chat.send("你叫什么名字")
        chat.send("第二句") // ignored while the first is answered
        assertEquals(TextChatPhase.Thinking, (chat.state.value as TextChatState.Active).phase)
        // Moves virtual time 500 ms; the test expects the stub's reply to be finished by then.
        advanceTimeBy(500)
        val active = chat.state.value as TextChatState.Active
        assertEquals(TextChatPhase.WaitingForChild, active.phase)
        assertEquals(ChatRole.Assistant, active.bubbles.last().role)
        // History holds the two seeded turns plus this exchange, and the ignored second send left
        // no trace.
        assertEquals(listOf("我叫豆豆", "你好豆豆", "你叫什么名字", active.bubbles.last().text), history.snapshot().map { it.text })

        chat.stopForModeSwitch()
        assertEquals(TextChatState.Idle, chat.state.value)
        assertEquals(4, history.snapshot().size) // a mode switch keeps the conversation
    }

    @Test
    fun theDailyLimitEndsTheChatAndHandsOnItsTurns() = runTest {
        settings = settings.copy(usedSecondsToday = 60)
        // usedSecondsToday of 60 equals the 60-second limit, so start goes straight to
        // DailyLimitReached.
        session().apply { start() }.let { assertEquals(TextChatState.DailyLimitReached, it.state.value) }

        settings = settings.copy(usedSecondsToday = 0)
        val chat = session()
        chat.start()
        chat.send("你好")
        // Usage ticks add up past 60 s of virtual time. At the limit, the history is handed to
        // onBeforeHistoryClear and then emptied.
        advanceTimeBy(61_000)
        assertEquals(TextChatState.DailyLimitReached, chat.state.value)
        assertTrue(history.isEmpty())
        assertEquals("你好", cleared.single().first().text)
    }
}
