/*
 * Voiceprint runtime that reports itself unavailable, never loads, and returns no embedding.
 */
package me.rensalio.xiaotonghua.voiceprint

object DisabledVoiceprintRuntime : VoiceprintRuntime {
    override val available: Boolean = false
    override suspend fun ensureLoaded(): Boolean = false
    override suspend fun embedPcm16(pcm: ByteArray, sampleRate: Int): FloatArray? = null
}
