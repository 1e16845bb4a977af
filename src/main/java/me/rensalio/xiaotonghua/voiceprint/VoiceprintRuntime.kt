package me.rensalio.xiaotonghua.voiceprint

/**
 * Loads the speaker embedding model and converts PCM16 clips to embedding vectors.
 */
interface VoiceprintRuntime {
    val available: Boolean
    /**
     * False makes callers fall back instead of embedding.
     */
    suspend fun ensureLoaded(): Boolean
    /**
     * Null means no vector, and callers skip the clip or fall back.
     */
    suspend fun embedPcm16(pcm: ByteArray, sampleRate: Int = SpeakerThresholds.SAMPLE_RATE): FloatArray?
}
