/*
 * Holds one call's reserved seconds, its usage day and debit flag.
 */
package me.rensalio.xiaotonghua.billing

data class CallLease(
    val id: String,
    val heldSeconds: Long,
    val dayEpoch: Long,
    val skipDebit: Boolean,
)
