package me.rensalio.xiaotonghua.english

/**
 * Per-day summary of English play kept in the journal.
 */
data class EnglishPlayDay(
    val dayEpoch: Long,
    val asked: Int,
    val uniqueWords: Int,
    val calls: Int,
)
