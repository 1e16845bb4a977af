package me.rensalio.xiaotonghua.chat

import me.rensalio.xiaotonghua.llm.ChatRole

/** One line on the text chat screen. */
data class TextChatBubble(val role: ChatRole, val text: String)

/** Whose move it is inside an active text chat. */
enum class TextChatPhase { WaitingForChild, Thinking, Speaking }

/** Observable state of the text chat; the chat screens render off this. */
sealed interface TextChatState {
    data object Idle : TextChatState

    /** [error] is a kid-facing line from the last failed turn, blank when there is none. */
    data class Active(
        val bubbles: List<TextChatBubble>,
        val phase: TextChatPhase,
        val ttsEnabled: Boolean,
        val error: String = "",
    ) : TextChatState

    data object DailyLimitReached : TextChatState
    data class Failed(val message: String) : TextChatState
}

/** True while a text chat is open; the limit and failure screens are outside it. */
val TextChatState.isInChat: Boolean get() = this is TextChatState.Active
