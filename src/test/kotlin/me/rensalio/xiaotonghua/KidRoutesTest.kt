/*
 * Robolectric tests for the kid path. routeFor is checked against each call and text-chat state,
 * and two CallViewModel tests run against the backend supplied by StandInsRule. Those two tests
 * keep vm.settings collected on a Main scope, log a parent in through ParentApi, and poll with
 * waitUntil, which advances the main looper and sleeps so that IO work can finish. Each of them
 * cancels its screen scope at the end.
 */
package me.rensalio.xiaotonghua

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import me.rensalio.xiaotonghua.call.CallState
import me.rensalio.xiaotonghua.call.CallViewModel
import me.rensalio.xiaotonghua.call.EndReason
import me.rensalio.xiaotonghua.chat.TextChatBubble
import me.rensalio.xiaotonghua.chat.TextChatPhase
import me.rensalio.xiaotonghua.chat.TextChatState
import me.rensalio.xiaotonghua.parent.PairingClient
import me.rensalio.xiaotonghua.parent.ParentApi
import me.rensalio.xiaotonghua.call.isInCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Where the kid path's call and text-chat states lead, and the pairing watch. */
@RunWith(RobolectricTestRunner::class)
class KidRoutesTest {
    /**
     * Supplies the backend whose baseUrl the pairing and login calls use.
     */
    @get:Rule val standIns = StandInsRule()

    @Test
    fun eachStateLeadsToItsScreen() {
        val idle = TextChatState.Idle
        assertEquals("incall", routeFor(CallState.Connecting, idle))
        assertEquals("incall", routeFor(CallState.Speaking("你好"), idle))
        assertEquals("incall", routeFor(CallState.Failed("断了"), idle))
        assertEquals("timeup", routeFor(CallState.DailyLimitReached, idle))
        // A daily limit from either side leads to timeup: here the call is idle but the text chat
        // has hit its limit.
        assertEquals("timeup", routeFor(CallState.Idle, TextChatState.DailyLimitReached))
        assertEquals("empty_credits", routeFor(CallState.EmptyCredits, idle))
        assertEquals("quiet_hours", routeFor(CallState.QuietHours, idle))
        // An active chat with one user bubble in the thinking phase routes to textchat while the
        // call is idle.
        val chatting = TextChatState.Active(listOf(TextChatBubble(me.rensalio.xiaotonghua.llm.ChatRole.User, "hi")), TextChatPhase.Thinking, false)
        assertEquals("textchat", routeFor(CallState.Idle, chatting))
        assertEquals("textchat", routeFor(CallState.Idle, TextChatState.Failed("现在还不能找小安")))
        // An ended call, here ended by the child hanging up, returns to idle.
        assertEquals("idle", routeFor(CallState.Ended(EndReason.ChildHangup), idle))
        assertEquals("idle", routeFor(CallState.Idle, idle))
    }

    @Test
    fun thePairingWatchPairsOnceTheParentOpensTheCode() {
        val app = RuntimeEnvironment.getApplication() as XiaotonghuaApp
        val vm = CallViewModel(app)
        // The screen's collector keeps the settings flowing.
        val screen = CoroutineScope(Dispatchers.Main)
        screen.launch { vm.settings.collect {} }
        // Waits until the view model holds a 4-character code and the device is still unpaired.
        waitUntil { vm.settings.value.pairingCode.length == 4 && !vm.settings.value.devicePaired }
        val code = vm.settings.value.pairingCode

        // The watch starts before the parent opens the code, so the pairing has to reach the
        // settings through the watch.
        vm.startPairingWatch()
        val backend = standIns.backend.baseUrl
        val token = parentSession("13900139000")
        // The open is retried on each step until the backend accepts it.
        waitUntil { runCatching { runBlocking { PairingClient(backend).open(code, "豆豆", 25, bearer = token) } }.isSuccess }
        waitUntil { vm.settings.value.devicePaired }

        // The name and limit passed to open must show up in the paired settings, along with a
        // non-blank device token.
        assertEquals("豆豆", vm.settings.value.childName)
        assertEquals(25, vm.settings.value.dailyLimitMinutes)
        assertTrue(vm.settings.value.deviceToken.isNotBlank())
        screen.cancel()
    }

    @Test
    fun aSecondTapWhileTheLeaseIsPendingStartsNoSecondCall() {
        val app = RuntimeEnvironment.getApplication() as XiaotonghuaApp
        val vm = CallViewModel(app)
        val screen = CoroutineScope(Dispatchers.Main)
        screen.launch { vm.settings.collect {} }
        val session = parentSession("13900139001")
        // Pairs a second device by hand: register, open and status give a device token without
        // using the watch.
        val token = runBlocking {
            PairingClient(standIns.backend.baseUrl).run {
                register("5173", "kid-device-2")
                open("5173", "豆豆", 20, bearer = session)
                status("5173", "kid-device-2").deviceToken
            }
        }
        runBlocking {
            // Writes the pairing and the remote config straight into the settings repository
            // instead of going through the view model.
            app.container.settingsRepository.applyPairingOpen("豆豆", 20, token)
            // Every hour is open, so the test runs at any time of day.
            app.container.settingsRepository.applyRemoteConfig(20, "", "", 0, 24, 0, 24, 20)
        }
        // Waiting on both the token and weekendEndHour 24 confirms that both writes reached the
        // flow.
        waitUntil { vm.settings.value.deviceToken == token && vm.settings.value.weekendEndHour == 24 }

        vm.startCall()
        vm.startCall() // the first tap's lease is still being requested
        // Polls every 10 ms, so the check runs soon after the call begins.
        waitUntil(stepMs = 10) { vm.callState.value.isInCall }
        vm.hangup()
        // Gives any second call a full second of main-looper time to appear before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(vm.callState.value.isInCall) // no second call goes on behind the hangup
        screen.cancel()
    }

    /** A parent logged in on the backend with [phone]: the session token. */
    private fun parentSession(phone: String): String = runBlocking {
        val api = ParentApi(standIns.backend.baseUrl)
        // requestOtp's result is passed as the code to login, and the first value of login's
        // result is the session token; the !! fails the test if no code comes back.
        api.login(phone, api.requestOtp(phone)!!).first
    }

    /** Lets the main looper's clock and the IO threads both move on until [done]. */
    private fun waitUntil(stepMs: Long = 500, done: () -> Boolean) {
        // 300 tries of stepMs each, so the default gives up after 150 s of looper time and about 6
        // s of real sleeping.
        repeat(300) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            // The real sleep lets IO-dispatcher threads, which the looper clock does not drive,
            // make progress.
            Thread.sleep(20)
        }
        throw AssertionError("condition not met")
    }
}
