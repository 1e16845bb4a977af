package me.rensalio.xiaotonghua.parent

sealed class PairRegisterResult {
    /** The device is registered for the code. */
    data class Ok(val record: PairRecord) : PairRegisterResult()
    /** The code is already taken. */
    data object Taken : PairRegisterResult()
}
