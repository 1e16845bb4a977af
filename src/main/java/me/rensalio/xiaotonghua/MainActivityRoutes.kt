package me.rensalio.xiaotonghua

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import me.rensalio.xiaotonghua.call.CallState
import me.rensalio.xiaotonghua.call.isInCall
import me.rensalio.xiaotonghua.chat.TextChatState
import me.rensalio.xiaotonghua.chat.isInChat
import me.rensalio.xiaotonghua.english.EnglishPlayUi
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.ui.idle.IdleScreen
import me.rensalio.xiaotonghua.ui.navigation.Routes
import me.rensalio.xiaotonghua.ui.pairing.KidPairingScreen

// The kid path's destinations and effects, as MainActivityContent joins them.

/** The screens a call or a text chat takes over; the parent's pages are not among them. */
private val SESSION_ROUTES = setOf(Routes.InCall, Routes.TextChat, Routes.TimeUp, Routes.EmptyCredits, Routes.QuietHours)

/** The screen a call or text-chat state belongs on; "idle" once neither is going on. */
internal fun routeFor(callState: CallState, textChatState: TextChatState): String = when {
    callState.isInCall || callState is CallState.Failed -> Routes.InCall
    callState is CallState.DailyLimitReached || textChatState is TextChatState.DailyLimitReached -> Routes.TimeUp
    callState is CallState.EmptyCredits -> Routes.EmptyCredits
    callState is CallState.QuietHours -> Routes.QuietHours
    textChatState.isInChat || textChatState is TextChatState.Failed -> Routes.TextChat
    else -> Routes.Idle
}

/**
 * Moves to the screen of the current call and text-chat states. Back to idle only from a
 * session's screen, so the parent door and settings stay open while nothing is going on.
 */
internal fun callSyncEffect(
    nav: NavHostController,
    settings: ParentSettings,
    callState: CallState,
    textChatState: TextChatState,
) {
    if (!settings.devicePaired) return
    val target = routeFor(callState, textChatState)
    val current = nav.currentDestination?.route
    if (current == target) return
    if (target == Routes.Idle) {
        if (current in SESSION_ROUTES) nav.popBackStack(Routes.Idle, inclusive = false)
    } else {
        nav.navigate(target) {
            popUpTo(Routes.Idle)
            launchSingleTop = true
        }
    }
}

/** An unpaired device shows its pairing code; a paired one leaves it and follows the parent's config. */
internal fun devicePairedEffect(activity: MainActivity, nav: NavHostController, settings: ParentSettings) {
    if (!settings.devicePaired) {
        nav.navigate(Routes.Pairing) {
            popUpTo(Routes.Idle) { inclusive = true }
            launchSingleTop = true
        }
        return
    }
    if (nav.currentDestination?.route == Routes.Pairing) {
        nav.navigate(Routes.Idle) { popUpTo(Routes.Pairing) { inclusive = true } }
    }
    activity.viewModel.startConfigWatch()
}

/** Inside a NavHost destination, the view model store owner is the destination's back stack entry. */
@Composable
private fun currentEntry(): NavBackStackEntry = checkNotNull(LocalViewModelStoreOwner.current) as NavBackStackEntry

/** The device's code, watched for the parent to open it while it is on screen. */
@Composable
internal fun pairingRoute(activity: MainActivity, settings: ParentSettings) {
    DisposableEffect(Unit) {
        activity.viewModel.startPairingWatch()
        onDispose { activity.viewModel.stopPairingWatch() }
    }
    KidPairingScreen(pairingCode = settings.pairingCode, onDebugPaired = activity.viewModel::markPaired)
}

/** The start: a call (after the microphone permission), text chat, or the parent door. */
@Composable
internal fun idleRoute(activity: MainActivity, nav: NavHostController, settings: ParentSettings) {
    IdleScreen(
        onCall = activity::requestMicAndCall,
        onTextChat = activity.viewModel::startTextChat,
        onOpenParent = { nav.navigate(Routes.ParentDoor) },
    )
}

@Composable
internal fun AnimatedContentScope.incallRoute(activity: MainActivity, settings: ParentSettings, callState: CallState) =
    MainActivityInCallContent(activity, rememberUpdatedState(settings), rememberUpdatedState(callState))(this, currentEntry())

@Composable
internal fun AnimatedContentScope.textChatRoute(activity: MainActivity, textChatState: TextChatState, settings: ParentSettings) =
    MainActivityTextChatContent(activity, rememberUpdatedState(textChatState), rememberUpdatedState(settings))(this, currentEntry())

@Composable
internal fun AnimatedContentScope.timeUpRoute(activity: MainActivity) =
    MainActivityTimeUpContent(activity)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.emptyCreditsRoute(activity: MainActivity) =
    MainActivityCreditsContent(activity)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.quietHoursRoute(activity: MainActivity) =
    with(QuietHoursRoute(activity)) { invoke(currentEntry()) }

@Composable
internal fun AnimatedContentScope.parentDoorRoute(nav: NavHostController) =
    with(ParentDoorRoute(nav)) { invoke(currentEntry()) }

@Composable
internal fun AnimatedContentScope.parentSettingsRoute(
    activity: MainActivity,
    nav: NavHostController,
    settings: ParentSettings,
    memoryFacts: List<String>,
    englishPlay: EnglishPlayUi,
) = with(
    ParentSettingsRoute(
        activity,
        nav,
        rememberUpdatedState(settings),
        rememberUpdatedState(memoryFacts),
        rememberUpdatedState(englishPlay),
    ),
) { invoke(currentEntry()) }
