package me.rensalio.xiaotonghua.english

/** 英文玩法要展示的状态：是否开启、今天的词、近 7 天问了几次。 */
data class EnglishPlayUi(
    val enabled: Boolean = false,
    val todayWords: List<String> = emptyList(),
    val asked7d: Int = 0,
)
