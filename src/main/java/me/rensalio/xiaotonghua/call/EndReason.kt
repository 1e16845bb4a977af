package me.rensalio.xiaotonghua.call

/** Why a call ended. */
enum class EndReason { ChildHangup, DailyLimit, ParentStop }
