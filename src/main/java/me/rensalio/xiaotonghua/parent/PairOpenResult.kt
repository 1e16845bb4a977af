package me.rensalio.xiaotonghua.parent

sealed class PairOpenResult {
    /** The pairing record was found. */
    data class Ok(val record: PairRecord) : PairOpenResult()
    /** No record for the code. */
    data object Missing : PairOpenResult()
}
