package me.rensalio.xiaotonghua.parent

/**
 * A selectable companion voice: the picker id, its label and hint, and the
 * voice ids used by the realtime and TTS engines.
 */
data class CompanionVoice(
    val id: String,
    val label: String,
    val hint: String,
    val realtimeId: String,
    val ttsId: String,
)
