@file:JvmName("ParentSettingsKt")

package me.rensalio.xiaotonghua.parent

/** Zero the usage counter when the calendar day rolls over. */
fun ParentSettings.withRolledUsage(todayEpochDay: Long): ParentSettings =
    if (usageDayEpoch == todayEpochDay) this
    else copy(usageDayEpoch = todayEpochDay, usedSecondsToday = 0)
