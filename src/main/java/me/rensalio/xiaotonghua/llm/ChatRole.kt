package me.rensalio.xiaotonghua.llm

/** Who said a [ChatTurn]: the child or the companion. */
enum class ChatRole { User, Assistant }
