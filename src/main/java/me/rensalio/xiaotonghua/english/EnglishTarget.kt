package me.rensalio.xiaotonghua.english

/** 一个英文目标词：英文、释义和类型。 */
data class EnglishTarget(val id: String, val english: String, val gloss: String, val kind: EnglishKind)
