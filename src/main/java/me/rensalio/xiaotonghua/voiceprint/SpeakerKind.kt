package me.rensalio.xiaotonghua.voiceprint

/** Per-utterance speaker label. */
enum class SpeakerKind { Child, Adult, Unknown }
