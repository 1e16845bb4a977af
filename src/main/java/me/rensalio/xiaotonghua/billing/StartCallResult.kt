package me.rensalio.xiaotonghua.billing

/**
 * Outcomes of starting a call; only Granted carries the new lease.
 */
sealed class StartCallResult {
    data class Granted(val lease: CallLease) : StartCallResult()
    data object DailyCap : StartCallResult()
    data object EmptyBalance : StartCallResult()
    data object LeaseAlreadyOpen : StartCallResult()
}
