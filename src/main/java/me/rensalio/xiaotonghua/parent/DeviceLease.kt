package me.rensalio.xiaotonghua.parent

/**
 * A device lease: its id and how long it was held, in seconds.
 */
data class DeviceLease(
    val leaseId: String,
    val heldSeconds: Long,
)
