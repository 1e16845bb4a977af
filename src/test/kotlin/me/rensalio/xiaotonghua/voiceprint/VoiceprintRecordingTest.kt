/*
 * Checks that the voiceprint enrollment recorder leaves no extra microphone loop running in two
 * cases: when start is called twice on the recorder directly, and when the user backs out of the
 * recording page partway through an enrollment. Robolectric's ShadowAudioRecord supplies the
 * audio. Loops are counted as live JVM threads named voiceprint-enroll. The rule with order 0
 * wraps the activity rule, so StandInsRule is in place before MainActivity starts, and the
 * shadow's audio source is cleared after each test.
 */
package me.rensalio.xiaotonghua.voiceprint

import android.Manifest
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import me.rensalio.xiaotonghua.MainActivity
import me.rensalio.xiaotonghua.StandInsRule
import me.rensalio.xiaotonghua.XiaotonghuaApp
import me.rensalio.xiaotonghua.ui.parent.VoiceprintFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The microphone loops of the voiceprint pages, over Robolectric's AudioRecord. */
@RunWith(RobolectricTestRunner::class)
class VoiceprintRecordingTest {
    @get:Rule(order = 0) val standIns = StandInsRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @After fun clearSource() = ShadowAudioRecord.clearSource()

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun liveLoops() = Thread.getAllStackTraces().keys.count { it.name == "voiceprint-enroll" && it.isAlive }

    /** Gives the loops that should end a moment to do so, then counts those left. */
    private fun loopsLeft(expected: Int): Int {
        // Polls up to 100 times at 20 ms, about two seconds, and returns as soon as the count
        // matches. Otherwise it returns the last count, so assertEquals reports the real number.
        repeat(100) { if (liveLoops() == expected) return expected else Thread.sleep(20) }
        return liveLoops()
    }

    @Test
    fun startingAgainEndsTheEarlierLoop() {
        // reading opens once the first loop is inside its read. gate keeps every read blocked
        // until it is released, so the second start happens while the first loop is stuck.
        val reading = CountDownLatch(1)
        val gate = CountDownLatch(1)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                reading.countDown()
                gate.await()
                return sizeInBytes
            }
        })
        val recorder = EnrollmentRecorder(RuntimeEnvironment.getApplication())
        runBlocking { recorder.start() }
        reading.await()
        runBlocking { recorder.start() } // the first loop is still blocked in its read
        // Releasing the gate lets the blocked reads return. The test then expects the first thread
        // to be gone, leaving exactly one loop.
        gate.countDown()
        assertEquals(1, loopsLeft(1))
        runBlocking { recorder.stop() }
    }

    @Test
    fun backDuringAnEnrollmentReleasesTheMicrophone() {
        val app = RuntimeEnvironment.getApplication()
        // Granted up front so that the recording flow is not held up on the microphone permission.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val hub = (app as XiaotonghuaApp).container.voiceprintHub
        rule.runOnUiThread { rule.activity.setContent { VoiceprintFlow(hub, VoiceprintSnapshot(), onBack = {}) } }
        // These taps walk from the overview through the consent and next pages to the record
        // button. Each tap first scrolls its node into view.
        tap("开始录入")
        tap("我已了解并同意")
        tap("下一步")
        tap("开始录音")
        // Waits up to five seconds for the recording thread to start before backing out.
        rule.waitUntil(5_000) { liveLoops() == 1 }

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("开始录入").assertExists() // back on the overview
        // Back must both return to the overview and end the loop thread within the polling window.
        assertEquals(0, loopsLeft(0))
    }
}
