/*
 * Draws the in-call screen as a navigation destination. Call state and parent settings come from
 * Compose State holders supplied at construction, so each recomposition reads current values;
 * hangup, switching to text and caption toggling go to the activity's view model.
 */
package me.rensalio.xiaotonghua

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import me.rensalio.xiaotonghua.call.CallState
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.ui.call.InCallScreen

internal class MainActivityInCallContent(
    private val activity: MainActivity,
    private val settings: State<ParentSettings>,
    private val callState: State<CallState>,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        InCallScreen(
            state = callState.value,
            remainingMinutes = (settings.value.remainingSecondsToday / 60L).toInt(),
            onHangup = activity.viewModel::hangup,
            onSwitchToText = activity.viewModel::switchCallToText,
            showCallCaptions = settings.value.showCallCaptions,
            onToggleCallCaptions = {
                activity.viewModel.setShowCallCaptions(!settings.value.showCallCaptions)
            },
        )
    }
}
