/*
 * Checks ConversationHistory and ConversationTranscript with hand-built turns. append drops an
 * empty side, trims text and puts the speaker kind on the user turn. Only a pair with both sides
 * fires onPairAppended. restore replaces what was held, and the transcript round-trips through
 * encode and decode with a cap on turns.
 */
package me.rensalio.xiaotonghua.conversation

import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.llm.ChatTurn
import me.rensalio.xiaotonghua.voiceprint.SpeakerKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConversationHistoryTest {
    @Test
    fun onlyAnAnsweredUserTurnMakesAPair() {
        val history = ConversationHistory()
        val pairs = mutableListOf<Pair<ChatTurn, ChatTurn>>()
        history.onPairAppended = { user, assistant -> pairs += user to assistant }

        history.append("", "你好呀，我是小安。")        // a greeting: no child line
        history.append("我喜欢恐龙", "")                  // cut off before the answer
        // The spaces around both texts are trimmed, and SpeakerKind.Adult goes only on the user
        // turn.
        history.append(" 再讲一个 ", " 好呀 ", SpeakerKind.Adult)

        assertEquals(
            listOf(
                ChatTurn(ChatRole.Assistant, "你好呀，我是小安。"),
                ChatTurn(ChatRole.User, "我喜欢恐龙"),
                ChatTurn(ChatRole.User, "再讲一个", SpeakerKind.Adult),
                ChatTurn(ChatRole.Assistant, "好呀"),
            ),
            history.snapshot(),
        )
        // Only this third append had both sides, so the callback fired once.
        assertEquals(listOf(ChatTurn(ChatRole.User, "再讲一个", SpeakerKind.Adult) to ChatTurn(ChatRole.Assistant, "好呀")), pairs)
    }

    @Test
    fun restoreReplacesAndBubblesShowTheLatest() {
        val history = ConversationHistory()
        history.append("旧的", "旧的回答")
        val saved = List(5) { ChatTurn(if (it % 2 == 0) ChatRole.User else ChatRole.Assistant, "第${it}句") }
        history.restore(saved)

        assertEquals(saved, history.snapshot())
        // toBubbles(2) keeps the newest two of the five, 第3句 and 第4句; the earlier 旧的 pair was
        // replaced by restore.
        assertEquals(listOf("第3句", "第4句"), history.toBubbles(2).map { it.text })
        history.clear()
        assertTrue(history.isEmpty())
    }

    @Test
    fun transcriptKeepsTheLastTurnsAndRefusesGarbage() {
        val turns = List(ConversationTranscript.MAX_TURNS + 3) { ChatTurn(ChatRole.User, "句子$it", SpeakerKind.Adult) }
        val saved = ConversationTranscript.decode(ConversationTranscript.encode(turns, 1_000L))!!

        // MAX_TURNS + 3 turns go in and only the last MAX_TURNS come out, with the saved time of 1
        // 000 kept.
        assertEquals(turns.takeLast(ConversationTranscript.MAX_TURNS), saved.turns)
        assertEquals(1_000L, saved.savedAtMs)
        // Text that isn't a transcript, even an empty one, decodes to null rather than throwing.
        assertNull(ConversationTranscript.decode("not json"))
        assertNull(ConversationTranscript.decode(""))
    }
}
