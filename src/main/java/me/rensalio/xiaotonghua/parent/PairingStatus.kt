/*
 * Snapshot of a pairing's state with defaults for unset fields, where only the exact OPENED string
 * counts as opened.
 */
package me.rensalio.xiaotonghua.parent

data class PairingStatus(
    val status: String,
    val childName: String = "",
    val dailyMinutes: Int = PairingProtocol.DEFAULT_DAILY_MINUTES,
    val deviceToken: String = "",
    /** 分钟数；-1 = 未知。 */
    val balanceMinutes: Long = -1L,
) {
    val isOpened: Boolean get() = status == PairingProtocol.OPENED
}
