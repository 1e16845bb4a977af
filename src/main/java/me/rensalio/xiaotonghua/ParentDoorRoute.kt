/*
 * Hosts the parent gate screen as a navigation destination: unlocking leads to parent settings,
 * and cancelling returns to idle.
 */
package me.rensalio.xiaotonghua

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import me.rensalio.xiaotonghua.ui.navigation.Routes
import me.rensalio.xiaotonghua.ui.parent.ParentDoorScreen

/** Route: 家长门；通过后进入家长设置，取消则回到 idle。 */
internal class ParentDoorRoute(private val nav: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Unlocking pops the gate itself (inclusive = true), so back from settings never lands on
        // the unlocked gate. Cancelling pops everything above Idle but keeps Idle.
        ParentDoorScreen(
            onUnlocked = {
                nav.navigate(Routes.ParentSettings) { popUpTo(Routes.ParentDoor) { inclusive = true } }
            },
            onCancel = { nav.popBackStack(Routes.Idle, inclusive = false) },
        )
    }
}
