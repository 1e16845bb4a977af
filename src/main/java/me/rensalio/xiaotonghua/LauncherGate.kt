package me.rensalio.xiaotonghua

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import me.rensalio.xiaotonghua.ui.parentapp.ParentAccountScreen
import me.rensalio.xiaotonghua.ui.parentapp.ParentAppObserverDisposable
import me.rensalio.xiaotonghua.ui.parentapp.ParentAppViewModel
import me.rensalio.xiaotonghua.ui.parentapp.ParentAuthorizeScreen
import me.rensalio.xiaotonghua.ui.parentapp.ParentConfirmScreen
import me.rensalio.xiaotonghua.ui.parentapp.ParentDurationScreen
import me.rensalio.xiaotonghua.ui.parentapp.ParentLoginScreen
import me.rensalio.xiaotonghua.ui.parentapp.ParentManageScreen
import me.rensalio.xiaotonghua.ui.parentapp.ParentRechargeScreen
import me.rensalio.xiaotonghua.ui.parentapp.ParentRoute
import me.rensalio.xiaotonghua.ui.parentapp.ParentTabs
import me.rensalio.xiaotonghua.ui.parentapp.ParentTodayScreen
import me.rensalio.xiaotonghua.ui.parentapp.ParentVoiceScreen

/** The parent app's root: the screen for the view model's current [ParentRoute]. */
@Composable
fun LauncherGate(parentApp: ParentAppViewModel = viewModel()) {
    val route by parentApp.route.collectAsStateWithLifecycle()
    val busy by parentApp.busy.collectAsStateWithLifecycle()
    val errorRes by parentApp.errorRes.collectAsStateWithLifecycle()
    val checkoutUrl by parentApp.checkoutUrl.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // A checkout page opens once, in whatever app handles the link.
    LaunchedEffect(checkoutUrl) {
        val url = checkoutUrl ?: return@LaunchedEffect
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        parentApp.consumeCheckoutUrl()
    }
    // Back from the checkout page (or any other app) shows the balance as it now is.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) parentApp.refreshBalance()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ParentAppObserverDisposable(lifecycleOwner, observer)
    }
    // System Back on a sub-screen does what its own back action does.
    when (route) {
        ParentRoute.Confirm -> BackHandler(onBack = parentApp::goAuthorize)
        ParentRoute.Duration, ParentRoute.Voice, ParentRoute.Account -> BackHandler(onBack = parentApp::goManage)
        ParentRoute.Recharge -> BackHandler(onBack = parentApp::goToday)
        else -> Unit
    }

    when (route) {
        ParentRoute.Login -> {
            val phone by parentApp.phone.collectAsStateWithLifecycle()
            val otp by parentApp.otp.collectAsStateWithLifecycle()
            val debugOtp by parentApp.debugOtp.collectAsStateWithLifecycle()
            val otpWait by parentApp.otpWait.collectAsStateWithLifecycle()
            ParentLoginScreen(
                phone = phone,
                otp = otp,
                debugOtp = debugOtp,
                otpWait = otpWait,
                busy = busy,
                errorRes = errorRes,
                onPhoneChange = parentApp::onPhoneChange,
                onOtpChange = parentApp::onOtpChange,
                onRequestOtp = parentApp::requestOtp,
                onLogin = parentApp::login,
            )
        }
        ParentRoute.Authorize -> {
            val code by parentApp.code.collectAsStateWithLifecycle()
            ParentAuthorizeScreen(
                code = code,
                errorRes = errorRes,
                onCodeChange = parentApp::onCodeChange,
                onNext = parentApp::goConfirm,
            )
        }
        ParentRoute.Confirm -> {
            val childName by parentApp.childName.collectAsStateWithLifecycle()
            val dailyMinutes by parentApp.dailyMinutes.collectAsStateWithLifecycle()
            ParentConfirmScreen(
                childName = childName,
                dailyMinutes = dailyMinutes,
                busy = busy,
                errorRes = errorRes,
                onChildNameChange = parentApp::onChildNameChange,
                onDailyMinutesChange = parentApp::onDailyMinutesChange,
                onOpen = parentApp::openDoor,
                onBack = parentApp::goAuthorize,
            )
        }
        ParentRoute.Today, ParentRoute.Manage -> ParentTabsFrame(parentApp, route)
        ParentRoute.Duration -> {
            val dailyMinutes by parentApp.dailyMinutes.collectAsStateWithLifecycle()
            val weekdayStart by parentApp.weekdayStart.collectAsStateWithLifecycle()
            val weekdayEnd by parentApp.weekdayEnd.collectAsStateWithLifecycle()
            val weekendStart by parentApp.weekendStart.collectAsStateWithLifecycle()
            val weekendEnd by parentApp.weekendEnd.collectAsStateWithLifecycle()
            ParentDurationScreen(
                dailyMinutes = dailyMinutes,
                weekdayStart = weekdayStart,
                weekdayEnd = weekdayEnd,
                weekendStart = weekendStart,
                weekendEnd = weekendEnd,
                onMinutes = parentApp::onDailyMinutesChange,
                onWeekdayStart = parentApp::onWeekdayStart,
                onWeekdayEnd = parentApp::onWeekdayEnd,
                onWeekendStart = parentApp::onWeekendStart,
                onWeekendEnd = parentApp::onWeekendEnd,
                onSave = parentApp::saveDuration,
                onBack = parentApp::goManage,
            )
        }
        ParentRoute.Voice -> {
            val voiceId by parentApp.voiceId.collectAsStateWithLifecycle()
            val facts by parentApp.facts.collectAsStateWithLifecycle()
            ParentVoiceScreen(
                voiceId = voiceId,
                facts = facts,
                onVoice = parentApp::onVoiceId,
                onAddFact = parentApp::addFact,
                onRemoveFact = parentApp::removeFact,
                onSave = parentApp::saveVoice,
                onBack = parentApp::goManage,
            )
        }
        ParentRoute.Account -> {
            val phone by parentApp.phone.collectAsStateWithLifecycle()
            val pinDraft by parentApp.pinDraft.collectAsStateWithLifecycle()
            ParentAccountScreen(
                phone = phone,
                pinDraft = pinDraft,
                onPin = parentApp::onPinDraft,
                onSavePin = parentApp::savePin,
                onLogout = parentApp::logout,
                onBack = parentApp::goManage,
            )
        }
        ParentRoute.Recharge -> {
            val balanceMinutes by parentApp.balanceMinutes.collectAsStateWithLifecycle()
            val plan by parentApp.plan.collectAsStateWithLifecycle()
            ParentRechargeScreen(
                balanceMinutes = balanceMinutes,
                plan = plan,
                busy = busy,
                errorRes = errorRes,
                onBack = parentApp::goToday,
                onGrant = parentApp::startCheckout,
            )
        }
    }
}

/** Today and Manage, with the tabs that switch between them. */
@Composable
private fun ParentTabsFrame(parentApp: ParentAppViewModel, route: ParentRoute) {
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxWidth().weight(1f)) {
            if (route == ParentRoute.Manage) {
                ParentManageScreen(
                    onDuration = parentApp::goDuration,
                    onVoice = parentApp::goVoice,
                    onAccount = parentApp::goAccount,
                    onRecharge = parentApp::goRecharge,
                    onAuthorize = parentApp::goAuthorize,
                )
            } else {
                val childName by parentApp.childName.collectAsStateWithLifecycle()
                val balanceMinutes by parentApp.balanceMinutes.collectAsStateWithLifecycle()
                val remainingToday by parentApp.remainingToday.collectAsStateWithLifecycle()
                val dailyMinutes by parentApp.dailyMinutes.collectAsStateWithLifecycle()
                val lastCallSeconds by parentApp.lastCallSeconds.collectAsStateWithLifecycle()
                val lastTopics by parentApp.lastTopics.collectAsStateWithLifecycle()
                ParentTodayScreen(
                    childName = childName,
                    balanceMinutes = balanceMinutes,
                    remainingToday = remainingToday,
                    dailyMinutes = dailyMinutes,
                    lastCallSeconds = lastCallSeconds,
                    lastTopics = lastTopics,
                    onRecharge = parentApp::goRecharge,
                    onAuthorize = parentApp::goAuthorize,
                )
            }
        }
        ParentTabs(
            manageSelected = route == ParentRoute.Manage,
            onToday = parentApp::goToday,
            onManage = parentApp::goManage,
        )
    }
}
