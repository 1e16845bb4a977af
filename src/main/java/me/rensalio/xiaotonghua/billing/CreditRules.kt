/*
 * Holds the billing constants and the helpers that round call time and convert seconds to
 * displayed minutes.
 */
package me.rensalio.xiaotonghua.billing

object CreditRules {
    const val SECONDS_PER_CREDIT = 60L
    const val FREE_GRANT_MINUTES = 20
    const val FREE_DAILY_CAP_MINUTES = 5
    const val DAILY_CAP_MINUTES = 15
    /**
     * 15 minutes at 60 seconds gives 900.
     */
    val DAILY_CAP_SECONDS: Long = DAILY_CAP_MINUTES.toLong() * SECONDS_PER_CREDIT
    const val TICK_SECONDS = 6L
    const val TEXT_TURN_SECONDS = 12L
    const val PLAN_FREE = "free"

    fun dailyCapMinutes(plan: String): Int =
        if (plan == PLAN_FREE) FREE_DAILY_CAP_MINUTES else DAILY_CAP_MINUTES

    fun roundUpToTick(seconds: Long): Long {
        // Non-positive time still bills one tick; otherwise 7 rounds to 12 and 12 stays 12.
        if (seconds <= 0) return TICK_SECONDS
        return ((seconds + TICK_SECONDS - 1) / TICK_SECONDS) * TICK_SECONDS
    }

    /**
     * Floors to whole minutes; a negative balance shows 0.
     */
    fun creditsDisplayMinutes(balanceSeconds: Long): Long =
        (balanceSeconds / SECONDS_PER_CREDIT).coerceAtLeast(0L)
}
