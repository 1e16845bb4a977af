package me.rensalio.xiaotonghua.billing

/**
 * Outcomes of charging one text turn against cap and balance.
 */
sealed class DebitTextResult {
    data object Ok : DebitTextResult()
    data object DailyCap : DebitTextResult()
    data object EmptyBalance : DebitTextResult()
}
