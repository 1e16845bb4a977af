/*
 * Fixed audio format and tuning values for speaker routing; bytesForMs turns durations into PCM16
 * byte counts that the hub compares against buffer sizes.
 */
package me.rensalio.xiaotonghua.voiceprint

/** Constants for on-device speaker routing (16 kHz mono PCM16). */
object SpeakerThresholds {
    const val SAMPLE_RATE = 16_000
    const val PCM16_BYTES_PER_SAMPLE = 2

    const val FRAME_MS = 20
    const val RING_MS = 12_000
    const val MIN_UTTERANCE_MS = 800
    const val SPEECH_RMS = 400

    const val CHILD_MIN = 0.40f
    const val ADULT_MIN = 0.55f
    const val ADULT_MARGIN_OVER_CHILD = 0.08f

    const val ENROLL_MIN_SPEECH_MS = 8_000
    const val ENROLL_TARGET_SPEECH_MS = 12_000
    const val ENROLL_MAX_SPEECH_MS = 15_000
    const val ENROLL_MIN_SEGMENT_MS = 1_000

    const val CLASSIFY_TIMEOUT_MS: Long = 400

    /**
     * Example: 800 ms at 16 kHz is 12,800 samples, so 25,600 bytes.
     */
    fun bytesForMs(ms: Int, sampleRate: Int = SAMPLE_RATE): Int =
        (sampleRate * ms / 1000) * PCM16_BYTES_PER_SAMPLE
}
