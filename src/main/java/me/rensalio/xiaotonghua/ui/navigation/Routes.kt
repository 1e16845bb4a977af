package me.rensalio.xiaotonghua.ui.navigation

/**
 * Route names for the app's screens.
 */
object Routes {
    /**
     * Each value is a navigation key, so every navigate call and graph entry must use the same
     * string.
     */
    const val Idle = "idle"
    const val Pairing = "pairing"
    const val InCall = "incall"
    const val TimeUp = "timeup"
    const val EmptyCredits = "empty_credits"
    const val QuietHours = "quiet_hours"
    const val TextChat = "textchat"

    // Parent area routes.
    const val ParentDoor = "parent_door"
    const val ParentSettings = "parent_settings"
}
