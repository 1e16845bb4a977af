package me.rensalio.xiaotonghua.voice

import me.rensalio.xiaotonghua.llm.ChatTurn

/**
 * 建立一次端到端实时语音会话所需的参数：指令、历史对话、模型与音色。
 */
data class RealtimeSessionConfig(
    val instructions: String,
    /** 最近对话，建连时注入为初始化上下文。 */
    val history: List<ChatTurn> = emptyList(),
    val model: String,
    val voice: String,
)
