package me.rensalio.xiaotonghua.ui.form

/**
 * Xiaotonghua is a phone-only APP. Tablet / watch are always false.
 */
object FormFactor {
    /**
     * Fixed values, so every check on these takes the same branch on any device.
     */
    val isTablet: Boolean = false
    val isParent: Boolean = true
    val isWatch: Boolean = false

    // Callers read these both as properties and as calls; the calls return the same fixed values.
    @JvmName("isTabletCall") fun isTablet(): Boolean = isTablet
    @JvmName("isParentCall") fun isParent(): Boolean = isParent
    @JvmName("isWatchCall") fun isWatch(): Boolean = isWatch
}
