package me.rensalio.xiaotonghua.parent

/**
 * A device's pairing record: its status, the child's name and the daily allowance in minutes.
 */
data class PairRecord(
    val deviceId: String,
    /** "opened" once the pairing has been opened; see [isOpened]. */
    val status: String,
    val childName: String = "",
    val dailyMinutes: Int = PairingProtocol.DEFAULT_DAILY_MINUTES,
) {
    val isOpened: Boolean get() = status == PairingProtocol.OPENED
}
