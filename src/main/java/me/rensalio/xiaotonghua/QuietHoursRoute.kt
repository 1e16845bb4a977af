/*
 * Shows the quiet-hours screen as a navigation destination and wires its single callback to the
 * view model's call-gate dismissal.
 */
package me.rensalio.xiaotonghua

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import me.rensalio.xiaotonghua.ui.call.QuietHoursScreen

/** Route: 安静时间页面。 */
internal class QuietHoursRoute(private val activity: MainActivity) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Passed positionally, so it binds to the screen's first parameter.
        QuietHoursScreen(
            activity.viewModel::dismissCallGate,
        )
    }
}
