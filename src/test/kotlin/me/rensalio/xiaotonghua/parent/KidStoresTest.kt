/*
 * Runs the kid device's stores under Robolectric on a fresh Application, with StandInsRule's
 * keystore and cleared settings. It checks that usage seconds restart when the stored day isn't
 * today. It checks that ConversationTranscriptRepository resumes only within RESUME_WINDOW_MS of a
 * clock the test moves. It also checks how LongTermMemoryRepository refuses, caps and edits facts.
 */
package me.rensalio.xiaotonghua.parent

import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.rensalio.xiaotonghua.StandInsRule
import me.rensalio.xiaotonghua.XiaotonghuaApp
import me.rensalio.xiaotonghua.conversation.ConversationTranscript
import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.llm.ChatTurn
import me.rensalio.xiaotonghua.memory.LongTermMemory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The talk time, transcript and memory the kid device keeps. */
@RunWith(RobolectricTestRunner::class)
class KidStoresTest {
    @get:Rule val standIns = StandInsRule()

    /**
     * lazy defers building it to first use inside a test, after the rule's before() has installed
     * the keystore.
     */
    private val secrets by lazy { SecureSecretsStore(RuntimeEnvironment.getApplication()) }

    @Test
    fun talkTimeCountsTowardToday() = runBlocking {
        val repo = (RuntimeEnvironment.getApplication() as XiaotonghuaApp).container.settingsRepository
        repo.addUsedSeconds(90) // a fresh install: no usage day stored yet
        assertEquals(90L, repo.settings.first().usedSecondsToday)

        val today = ParentSettingsRepository.todayEpochDay()
        repo.save(repo.settings.first().copy(usedSecondsToday = 500, usageDayEpoch = today - 1))
        // The stored day is today - 1, so the 500 seconds are dropped and the count restarts: 0 +
        // 30 = 30.
        repo.addUsedSeconds(30) // yesterday's seconds don't count
        assertEquals(30L, repo.settings.first().usedSecondsToday)
    }

    @Test
    fun transcriptResumesOnlyWithinTheWindow() {
        var now = 10_000_000L
        val transcript = ConversationTranscriptRepository(secrets) { now }
        transcript.recordPair("我叫豆豆", "你好豆豆")
        transcript.flush(emptyList()) // an empty session leaves what is stored

        assertEquals(
            listOf(ChatTurn(ChatRole.User, "我叫豆豆"), ChatTurn(ChatRole.Assistant, "你好豆豆")),
            transcript.loadForSession(),
        )
        // Now is 10 000 000 + RESUME_WINDOW_MS + 1, one ms past the window, so nothing resumes.
        now += ConversationTranscript.RESUME_WINDOW_MS + 1
        assertEquals(emptyList<ChatTurn>(), transcript.loadForSession())
        transcript.forget()
        // Back to 10 000 001, inside the window again, yet forget() left nothing to load.
        now -= ConversationTranscript.RESUME_WINDOW_MS
        assertEquals(emptyList<ChatTurn>(), transcript.loadForSession())
    }

    @Test
    fun memoryKeepsItsRules() {
        val memory = LongTermMemoryRepository(secrets, File("unused"))
        assertTrue(memory.addFact("  喜欢\n恐龙 "))
        assertFalse(memory.addFact("喜欢 恐龙"))   // the same fact once sanitized
        assertFalse(memory.addFact("   "))
        // Index 5 is past the single fact, so nothing changes.
        assertFalse(memory.updateFact(5, "不存在"))
        assertTrue(memory.updateFact(0, "喜欢霸王龙"))
        assertEquals(listOf("喜欢霸王龙"), memory.facts.value)

        memory.replaceAll(List(LongTermMemory.MAX_FACTS) { "想法$it" })
        // replaceAll filled memory to MAX_FACTS, so one more fact is refused.
        assertFalse(memory.addFact("再多一条"))
        memory.addIdeas(listOf("新想法"))
        assertEquals(LongTermMemory.MAX_FACTS, memory.currentFacts().size)
        assertFalse("新想法" in memory.currentFacts()) // known facts come first when memory is full

        assertTrue(memory.deleteFact(0))
        // Index 99 is out of range, so delete reports false.
        assertFalse(memory.deleteFact(99))
        memory.clearAll()
        assertEquals(emptyList<String>(), memory.currentFacts())
    }
}
