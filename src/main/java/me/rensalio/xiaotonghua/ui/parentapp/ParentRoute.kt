/*
 * Enumerates the parent-side pages as a fixed set of route constants.
 */
package me.rensalio.xiaotonghua.ui.parentapp

/**
 * 家长端的页面路由。
 */
enum class ParentRoute {
    Login, Authorize, Confirm,
    Today, Manage, Duration, Voice, Account, Recharge,
}
