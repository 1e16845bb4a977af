/*
 * Builds the activity's root Compose UI. A parent form factor gets only the launcher gate.
 * Otherwise the view model's state flows are collected and feed a navigation host whose routes
 * each receive the slices of state they use. Two launched effects receive the nav controller and
 * re-run when pairing, call or text-chat state changes. The companion display name reaches every
 * screen through a composition local.
 */
package me.rensalio.xiaotonghua

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import me.rensalio.xiaotonghua.ui.copy.LocalCompanionName
import me.rensalio.xiaotonghua.ui.form.FormFactor
import me.rensalio.xiaotonghua.ui.navigation.Routes

/**
 * As a composable function type, an instance can be used anywhere a composable content lambda is
 * expected.
 */
internal class MainActivityContent(
    private val activity: MainActivity,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // The early return comes before any remember or collect call, so the parent branch never
        // creates a nav controller or subscribes to the view model's flows.
        if (FormFactor.isParent()) {
            Surface(modifier = Modifier.fillMaxSize()) { LauncherGate() }
            return
        }
        val navController = rememberNavController()
        // Collection pauses while the lifecycle is below STARTED, and each change of value
        // recomposes this function.
        val settings by activity.viewModel.settings.collectAsStateWithLifecycle()
        val memoryFacts by activity.viewModel.memoryFacts.collectAsStateWithLifecycle()
        val englishPlay by activity.viewModel.englishPlay.collectAsStateWithLifecycle()
        val callState by activity.viewModel.callState.collectAsStateWithLifecycle()
        val textChatState by activity.viewModel.textChatState.collectAsStateWithLifecycle()

        // Keyed only on devicePaired, so other settings changes do not restart it. The settings
        // passed in are those current at the restart.
        LaunchedEffect(settings.devicePaired) {
            devicePairedEffect(activity, navController, settings)
        }
        // Any change in the call state, the text chat state or pairing cancels the running effect
        // and starts a new one.
        LaunchedEffect(callState, textChatState, settings.devicePaired) {
            callSyncEffect(navController, settings, callState, textChatState)
        }

        CompositionLocalProvider(
            LocalCompanionName provides settings.displayName,
        ) {
            Surface(modifier = Modifier.fillMaxSize()) {
                // Idle is the start destination, so the other routes, Pairing included, are
                // reached only by navigating.
                NavHost(navController = navController, startDestination = Routes.Idle) {
                    composable(Routes.Pairing) { pairingRoute(activity, settings) }
                    composable(Routes.Idle) { idleRoute(activity, navController, settings) }
                    composable(Routes.InCall) { incallRoute(activity, settings, callState) }
                    composable(Routes.TextChat) { textChatRoute(activity, textChatState, settings) }
                    composable(Routes.TimeUp) { timeUpRoute(activity) }
                    composable(Routes.EmptyCredits) { emptyCreditsRoute(activity) }
                    composable(Routes.QuietHours) { quietHoursRoute(activity) }
                    composable(Routes.ParentDoor) { parentDoorRoute(navController) }
                    composable(Routes.ParentSettings) {
                        parentSettingsRoute(activity, navController, settings, memoryFacts, englishPlay)
                    }
                }
            }
        }
    }
}
