/*
 * Navigation destination content for the time-up screen; dismissing calls dismissGate, unlike the
 * credits screen, which calls dismissCallGate.
 */
package me.rensalio.xiaotonghua

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import me.rensalio.xiaotonghua.ui.call.TimeUpScreen

internal class MainActivityTimeUpContent(
    private val activity: MainActivity,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        TimeUpScreen(onDismiss = activity.viewModel::dismissGate)
    }
}
