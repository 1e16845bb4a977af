/*
 * Keeps a user's seconds balance and daily usage in one immutable snapshot, which each operation
 * replaces. Calls use a lease: startCall holds seconds and deducts them up front, then settleCall
 * bills the elapsed time in ticks and refunds the rest. Only one lease may be open at a time. Text
 * turns take a flat charge at once. When skipDebit is set, usage still counts toward the daily cap
 * but the balance is left alone.
 */
package me.rensalio.xiaotonghua.billing

class CreditLedger(
    initial: CreditSnapshot = CreditSnapshot(),
    private val newLeaseId: () -> String,
) {
    var snapshot: CreditSnapshot = initial
        private set
    /**
     * Set from a granted startCall until the matching settleCall; while set, startCall refuses.
     */
    var openLease: CallLease? = null
        private set

    fun grant(pack: CreditPack) {
        snapshot = snapshot.copy(balanceSeconds = snapshot.balanceSeconds + pack.seconds)
    }

    fun grantMinutes(minutes: Long) {
        if (minutes <= 0) return
        // Minutes convert at 60 seconds each, so 3 adds 180.
        snapshot = snapshot.copy(balanceSeconds = snapshot.balanceSeconds + minutes * CreditRules.SECONDS_PER_CREDIT)
    }

    fun startCall(todayEpochDay: Long): StartCallResult {
        if (openLease != null) return StartCallResult.LeaseAlreadyOpen
        rollDay(todayEpochDay)
        val dailyRemain = snapshot.remainingDailySeconds
        // A call needs room for at least one 6-second tick of today's cap.
        if (dailyRemain < CreditRules.TICK_SECONDS) return StartCallResult.DailyCap
        if (!snapshot.skipDebit && snapshot.balanceSeconds < CreditRules.TICK_SECONDS) {
            return StartCallResult.EmptyBalance
        }
        // Example: balance 100 and 850 of a 900-second cap used, so 50 remain and 50 are held;
        // with skipDebit the whole remaining cap is held.
        val held = if (snapshot.skipDebit) dailyRemain else minOf(dailyRemain, snapshot.balanceSeconds)
        val lease = CallLease(
            id = newLeaseId(),
            heldSeconds = held,
            dayEpoch = todayEpochDay,
            skipDebit = snapshot.skipDebit,
        )
        // The held seconds are taken from the balance up front; settleCall refunds what goes unused.
        if (!lease.skipDebit) {
            snapshot = snapshot.copy(balanceSeconds = snapshot.balanceSeconds - held)
        }
        openLease = lease
        return StartCallResult.Granted(lease)
    }

    fun settleCall(leaseId: String, elapsedSeconds: Long): CreditSnapshot {
        // With no open lease or a different id, the snapshot comes back unchanged, so a repeated
        // settle has no effect.
        val lease = openLease ?: return snapshot
        if (lease.id != leaseId) return snapshot
        // Elapsed 31 bills 36, leaving 14 of a 50-second hold to refund; zero elapsed still bills
        // 6.
        val billed = CreditRules.roundUpToTick(elapsedSeconds).coerceAtMost(lease.heldSeconds)
        val unused = (lease.heldSeconds - billed).coerceAtLeast(0L)
        // If the snapshot's day differs from the lease's, today's count restarts at the billed
        // seconds and the day is set to the lease's.
        val sameDay = snapshot.usageDayEpoch == lease.dayEpoch
        val usedToday = (if (sameDay) snapshot.usedSecondsToday else 0L) + billed
        snapshot = if (lease.skipDebit) {
            snapshot.copy(usedSecondsToday = usedToday, usageDayEpoch = lease.dayEpoch)
        } else {
            snapshot.copy(
                balanceSeconds = snapshot.balanceSeconds + unused,
                usedSecondsToday = usedToday,
                usageDayEpoch = lease.dayEpoch,
            )
        }
        openLease = null
        return snapshot
    }

    fun debitTextTurn(todayEpochDay: Long): DebitTextResult {
        rollDay(todayEpochDay)
        // Each turn costs a flat 12 seconds, checked against the daily cap first, then the
        // balance.
        if (snapshot.remainingDailySeconds < CreditRules.TEXT_TURN_SECONDS) {
            return DebitTextResult.DailyCap
        }
        if (!snapshot.skipDebit && snapshot.balanceSeconds < CreditRules.TEXT_TURN_SECONDS) {
            return DebitTextResult.EmptyBalance
        }
        snapshot = if (snapshot.skipDebit) {
            snapshot.copy(usedSecondsToday = snapshot.usedSecondsToday + CreditRules.TEXT_TURN_SECONDS)
        } else {
            snapshot.copy(
                balanceSeconds = snapshot.balanceSeconds - CreditRules.TEXT_TURN_SECONDS,
                usedSecondsToday = snapshot.usedSecondsToday + CreditRules.TEXT_TURN_SECONDS,
            )
        }
        return DebitTextResult.Ok
    }

    /**
     * A new day clears today's usage but keeps the balance.
     */
    private fun rollDay(todayEpochDay: Long) {
        if (snapshot.usageDayEpoch == todayEpochDay) return
        snapshot = snapshot.copy(usedSecondsToday = 0L, usageDayEpoch = todayEpochDay)
    }
}
