/*
 * Keeps a day-by-day record of the English play across calls. Each entry point first rolls the
 * journal to the given day, which moves the previous day's totals into a short history. It then
 * reads or adds to today's figures. Every change returns a new copy.
 */
package me.rensalio.xiaotonghua.english

import me.rensalio.xiaotonghua.llm.ChatTurn

/** 跨通话持久化的英文玩法账本：今天的累计，加上往日的汇总。 */
data class EnglishPlayJournal(
    /** 账本当前积累的是哪天的；0 = 全新账本。 */
    val dayEpoch: Long = 0,
    /** 账本记过的通话数，每通加一，跨天不清零。 */
    val callOrdinal: Int = 0,
    /** 今天学会了哪些词——去重、有序。 */
    val todayWords: List<String> = emptyList(),
    /** 今天问了多少个“…怎么说”。 */
    val todayAsked: Int = 0,
    /** 今天逐通记的词数，最多留最近 40 通。 */
    val todayCallWordCounts: List<Int> = emptyList(),
    /** 往日汇总：只留“今天向前数 6 天”以内的，按日期排序，最多 7 条。 */
    val recentDays: List<EnglishPlayDay> = emptyList(),
) {
    /** 跨天了就把昨天收进汇总、把今天清零；没跨天原样返回。 */
    fun rolled(today: Long): EnglishPlayJournal {
        // A fresh journal has no earlier day to archive, so it only takes today as its day.
        if (dayEpoch == 0L) return copy(dayEpoch = today)
        if (dayEpoch == today) return this
        // The number of calls is the length of the per-call list, so it never exceeds 40.
        val yesterday =
            EnglishPlayDay(dayEpoch, todayAsked, todayWords.size, todayCallWordCounts.size)
        // 过期的丢掉，同一天只留一条，按日期排好后截到 7 条。
        val kept = (recentDays + yesterday)
            .filter { it.dayEpoch >= today - 6 }
            .distinctBy { it.dayEpoch }
            .sortedBy { it.dayEpoch }
            .takeLast(7)
        return copy(
            dayEpoch = today, todayWords = emptyList(), todayAsked = 0, todayCallWordCounts = emptyList(),
            recentDays = kept,
        )
    }

    /** 近 7 天（今天起算）总共问了多少次。 */
    fun askedLast7Days(today: Long): Int {
        // With today = 100, only days 94 to 99 survive the roll, along with today's counts.
        val j = rolled(today)
        return j.todayAsked + j.recentDays.sumOf { it.asked }
    }

    /** 把刚结束这通的账算进去。 */
    fun recordCall(turns: List<ChatTurn>, today: Long): EnglishPlayJournal {
        val j = rolled(today)
        val learned = EnglishPlay.detectFromTurns(turns)
        val asks = EnglishPlay.countAsksFromTurns(turns)
        // The word count for this call is added even when it is zero. Merged words keep the order
        // in which they were first seen.
        return j.copy(
            callOrdinal = j.callOrdinal + 1,
            todayWords = (j.todayWords + learned.map { it.english }).distinct(),
            todayAsked = j.todayAsked + asks,
            todayCallWordCounts = (j.todayCallWordCounts + learned.size).takeLast(40),
        )
    }
}
