/*
 * Drives MainActivity under Robolectric through a Compose test rule, as a parent would, with
 * StandInsRule's BackendStandIn as the server. The helpers build on one another. waitForText polls
 * the semantics tree, field picks a text input by its position on the current screen, and
 * requestCode reads the code the debug build prints. logIn uses that code, and pairChild registers
 * a kid device and walks the connect and confirm screens to Today. Most tests start from
 * pairChild, then check both the screen and what the backend or the secrets store now holds.
 */
package me.rensalio.xiaotonghua

import android.content.Intent
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.flow.first
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import me.rensalio.xiaotonghua.parent.PairingClient
import me.rensalio.xiaotonghua.parent.ParentApi
import me.rensalio.xiaotonghua.ui.parentapp.ParentAppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Every parent job, from MainActivity against the backend stand-in, as a new parent would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ParentAppTest {
    /**
     * Order 0 makes this rule's before() run first. It installs the keystore, starts the backend
     * and clears settings before rule launches MainActivity.
     */
    @get:Rule(order = 0) val standIns = StandInsRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val phone = "13800138000"

    /**
     * waitUntil fails the test after 10 000 ms. With substring true, a node whose text only
     * contains [text] also counts.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Indexes all nodes that take text, in screen order, so what an index means changes per
     * screen: on login, 0 is the phone and 1 the code.
     */
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    /** Taps the first node showing [text] (hour chips repeat for weekdays and weekends). */
    private fun tap(text: String) {
        waitForText(text)
        // performScrollTo brings a node below the visible part of the scrolling page into view
        // before the click.
        rule.onAllNodesWithText(text)[0].performScrollTo().performClick()
    }

    /** The tabs sit outside the scrolling page. */
    private fun tab(text: String) = rule.onNodeWithText(text).performClick()

    /** Asks for a code and reads it where the debug build shows it. */
    private fun requestCode(): String {
        field(0).performTextInput(phone)
        tap("获取验证码")
        waitForText("测试验证码", substring = true)
        val shown = rule.onNodeWithText("测试验证码", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text
        // Keeps what follows the full-width colon: a shown text like "测试验证码：123456" would give
        // "123456". With no colon, substringAfter returns the whole text.
        return shown.substringAfter("：")
    }

    private fun logIn() {
        field(1).performTextInput(requestCode())
        tap("登录")
    }

    /** A kid device shows [code]; the parent logs in and opens it for [child]. */
    private fun pairChild(code: String, child: String) {
        // The kid side registers the code with the backend before the parent enters it, so the
        // lookup after 下一步 can find it; later status checks reuse the same device id.
        runBlocking { PairingClient(standIns.backend.baseUrl).register(code, "kid-device-1") }
        logIn()
        waitForText("连接孩子的设备")
        field(0).performTextInput(code)
        tap("下一步")
        waitForText("确认孩子的设备")
        field(0).performTextInput(child)
        tap("30 分钟")
        tap("打开小安")
        waitForText("$child 今天")
    }

    @Test
    fun requestsACodeAndLogsIn() {
        logIn()
        // A new account has no child yet, so it goes on to connect one.
        waitForText("连接孩子的设备")
    }

    @Test
    fun inputsKeepToTheirLimits() {
        field(0).performTextInput("+86 138-0013-8000")
        field(1).performTextInput("12a3456789")
        field(0).assert(hasEditableText("13800138000"))
        // Letters are dropped and digits capped at six: "12a3456789" keeps 123456789, then only
        // its first six digits.
        field(1).assert(hasEditableText("123456"))
    }

    @Test
    fun loggingBackInGoesStraightToToday() {
        pairChild("4821", "小米")
        tab("管理")
        tap("账号")
        tap("退出登录")
        // The resend wait from the first code runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // Same phone as before; the account already has a child on the server, so login skips the
        // connect screen.
        logIn()
        waitForText("小米 今天")
    }

    @Test
    fun aDevicePairedHereSkipsAuthorizeAfterLogin() {
        val settings = (RuntimeEnvironment.getApplication() as XiaotonghuaApp).container.settingsRepository
        runBlocking {
            settings.settings.first { it.pairingCode.isNotEmpty() } // the first-start migration is done
            settings.applyPairingOpen("豆豆", 20)
        }
        logIn()
        waitForText("剩余时长") // Today, though this account has no child on the server
    }

    @Test
    fun wrongCodeShowsItsError() {
        val code = requestCode()
        // Choosing between two fixed values guarantees a code that differs from the real one.
        field(1).performTextInput(if (code == "000000") "111111" else "000000")
        tap("登录")
        waitForText("验证码不对，请再看一下短信")
    }

    @Test
    fun authorizeAndConfirmOpenTheDeviceAndLandOnToday() {
        pairChild("4821", "小米")
        rule.onNodeWithText("今天还能聊 30 分钟（每天 30 分钟）").assertExists()
        val status = runBlocking { PairingClient(standIns.backend.baseUrl).status("4821", "kid-device-1") }
        // Checked from the kid side through PairingClient, so the server, not just the screen, has
        // the device opened.
        assertTrue(status.isOpened)
        assertEquals("小米", status.childName)
        assertTrue(status.deviceToken.isNotBlank())
    }

    @Test
    fun savesTheDuration() {
        pairChild("4821", "小米")
        tab("管理")
        tap("聊天时长")
        tap("15 分钟")
        // tap picks the first match, so these are the weekday chips, which the asserts below read
        // as weekdayStart and weekdayEnd.
        tap("18:00")
        tap("到 21:00")
        tap("保存")
        waitForText("小安的声音")
        val me = runBlocking { ParentApi(standIns.backend.baseUrl).me(sessionToken()) }
        assertEquals(15, me.dailyMinutes)
        assertEquals(18, me.weekdayStart)
        assertEquals(21, me.weekdayEnd)
    }

    @Test
    fun savesTheVoiceAndAMemoryFact() {
        pairChild("4821", "小米")
        tab("管理")
        tap("小安的声音")
        tap("亮亮")
        field(0).performTextInput("喜欢恐龙")
        tap("添加")
        tap("保存")
        waitForText("聊天时长")
        val me = runBlocking { ParentApi(standIns.backend.baseUrl).me(sessionToken()) }
        assertEquals("bright", me.companionVoiceId)
        assertEquals(listOf("喜欢恐龙"), me.memoryFacts)
    }

    @Test
    fun savesThePinAndLogsOut() {
        pairChild("4821", "小米")
        tab("管理")
        tap("账号")
        field(0).performTextInput("2468")
        tap("保存新密码")
        waitForText("聊天时长")
        // The new PIN lands in the local secrets snapshot.
        assertEquals("2468", (RuntimeEnvironment.getApplication() as XiaotonghuaApp).container.secrets.readSnapshot().parentPin)
        tap("账号")
        tap("退出登录")
        waitForText("你好，家长")
        assertEquals("", sessionToken())
    }

    @Test
    fun rechargeOpensTheCheckoutAndLeavesTheBalance() {
        pairChild("4821", "小米")
        tap("充值")
        tap("开通月卡")
        // Robolectric records the started Intent instead of launching anything; this waits until
        // one is recorded.
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith(standIns.backend.baseUrl + "/pay/monthly30/"))
        // Back from the unpaid checkout: the free grant is all there is.
        rule.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        rule.onNodeWithText("20").assertExists()
    }

    @Test
    fun coldStartWithAStoredSessionLandsOnToday() {
        pairChild("4821", "小米")
        // recreate destroys and rebuilds the activity. The session token survives in the secrets
        // store, so startup restores it.
        rule.activityRule.scenario.recreate()
        waitForText("小米 今天")
    }

    @Test
    fun coldStartWithTheBackendDownKeepsTheSession() {
        logIn()
        waitForText("连接孩子的设备")
        val token = sessionToken()
        standIns.backend.stop()
        // The next launch's view model restores the session while the backend can't be reached.
        ParentAppViewModel(RuntimeEnvironment.getApplication())
        // Twenty rounds give the main looper 1 000 ms of clock and the background calls 500 ms of
        // real time to fail against the stopped backend.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(25)
        }
        assertEquals(token, sessionToken())
    }

    private fun hasEditableText(text: String) =
        SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString(text))

    private fun sessionToken(): String =
        (RuntimeEnvironment.getApplication() as XiaotonghuaApp).container.secrets.parentSessionToken()
}
