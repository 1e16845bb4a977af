/*
 * Immutable snapshot of a parent's account: child and companion settings, call limits and time
 * windows, remembered facts, balance and last-call details.
 */
package me.rensalio.xiaotonghua.parent

import me.rensalio.xiaotonghua.billing.CreditRules

/**
 * phone, childName and balanceMinutes have no defaults and must always be passed.
 */
data class ParentMe(
    val phone: String,
    val childName: String,
    val companionName: String = "小安",
    val companionVoiceId: String = "warm",
    val dailyMinutes: Int = 20,
    val weekdayStart: Int = 16,
    val weekdayEnd: Int = 20,
    val weekendStart: Int = 9,
    val weekendEnd: Int = 20,
    val memoryFacts: List<String> = emptyList(),
    val balanceMinutes: Long,
    val remainingTodayMinutes: Long = 0,
    val lastCallAt: Long = 0,
    val lastCallSeconds: Long = 0,
    val lastTopics: List<String> = emptyList(),
    val plan: String = CreditRules.PLAN_FREE,
)
