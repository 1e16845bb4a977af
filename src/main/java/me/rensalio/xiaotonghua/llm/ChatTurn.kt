/*
 * Holds one earlier chat message: its role, its text and the speaker kind.
 */
package me.rensalio.xiaotonghua.llm

import me.rensalio.xiaotonghua.voiceprint.SpeakerKind

data class ChatTurn(
    val role: ChatRole,
    val text: String,
    val speaker: SpeakerKind = SpeakerKind.Child,
)
