package me.rensalio.xiaotonghua.english

/** 英语内容类型。 */
enum class EnglishKind { Color, Animal, Phrase }
