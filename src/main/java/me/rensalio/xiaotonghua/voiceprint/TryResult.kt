package me.rensalio.xiaotonghua.voiceprint

/** Outcome of classifying a single test utterance. */
data class TryResult(
    val kind: SpeakerKind,
    val enrolled: Boolean,
    val modelReady: Boolean,
)
