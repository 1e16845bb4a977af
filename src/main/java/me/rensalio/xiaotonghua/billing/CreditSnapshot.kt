/*
 * Immutable balance and daily-usage state that the ledger replaces on each change.
 */
package me.rensalio.xiaotonghua.billing

data class CreditSnapshot(
    val balanceSeconds: Long = 0L,
    val usedSecondsToday: Long = 0L,
    val usageDayEpoch: Long = 0L,
    val skipDebit: Boolean = false,
) {
    /**
     * Never negative: 950 used against 900 gives 0.
     */
    val remainingDailySeconds: Long
        get() = (CreditRules.DAILY_CAP_SECONDS - usedSecondsToday).coerceAtLeast(0L)
}
