/*
 * Navigation destination content that shows the empty-credits screen; pressing OK dismisses the
 * call gate through the activity's view model.
 */
package me.rensalio.xiaotonghua

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import me.rensalio.xiaotonghua.ui.call.EmptyCreditsScreen

internal class MainActivityCreditsContent(
    private val activity: MainActivity,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        EmptyCreditsScreen(onOk = activity.viewModel::dismissCallGate)
    }
}
