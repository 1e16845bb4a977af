/*
 * Labels live utterances Child or Adult by comparing an embedding against two enrolled voiceprints
 * kept in the store, and builds those voiceprints from recorded chunks. The PCM tap supplies audio
 * between markUtteranceStart and snapshotUtterance. classify needs a ready store, a loaded
 * runtime, enough audio and both role vectors, and falls back to Child when any is missing or
 * fails. tryUtterance and identify wrap classify for testing and report Unknown or Failed instead.
 */
package me.rensalio.xiaotonghua.voiceprint

import android.content.Context
import kotlinx.coroutines.flow.StateFlow

/**
 * Central on-device speaker router.
 *
 * Owns enrollment, persistence, live classification, and the PCM tap.
 */
class VoiceprintHub(
    context: Context,
    val store: VoiceprintStore,
    val runtime: VoiceprintRuntime,
    val tap: CallPcmTap,
) : SpeakerTagger {

    val uiEnabled: Boolean
        get() = true

    val snapshot: StateFlow<VoiceprintSnapshot> = store.snapshot

    suspend fun preload() {
        // Load errors are swallowed so callers never fail here; classify and enroll call
        // ensureLoaded again anyway.
        try {
            runtime.ensureLoaded()
        } catch (_: Throwable) {
            // Preload is best-effort.
        }
    }

    override fun markUtteranceStart() {
        tap.markStart()
    }

    override fun snapshotUtterance(): ByteArray = tap.snapshotSinceMark()

    override suspend fun classify(pcm: ByteArray): SpeakerKind {
        if (!store.current().isReady) return SpeakerKind.Child
        if (!runtime.ensureLoaded()) return SpeakerKind.Child
        // Under 800 ms of bytes (25,600 at 16 kHz) counts as too short; this checks raw length,
        // not speech energy.
        if (pcm.size < SpeakerThresholds.bytesForMs(SpeakerThresholds.MIN_UTTERANCE_MS)) {
            return SpeakerKind.Child
        }
        val vec = runtime.embedPcm16(pcm) ?: return SpeakerKind.Child
        val child = store.childVector() ?: return SpeakerKind.Child
        val parent = store.adultVector() ?: return SpeakerKind.Child
        val childSim = SpeakerEmbeddings.cosine(vec, child)
        val adultSim = SpeakerEmbeddings.cosine(vec, parent)
        return SpeakerDecision.decide(childSim, adultSim)
    }

    suspend fun enroll(role: VoiceprintRole, pcmChunks: List<ByteArray>): EnrollResult {
        val combined = join(pcmChunks)
        // Total speech across all chunks must reach 8 s, but each chunk is still embedded
        // separately below.
        val speechMs = PcmEnergy.speechMs(combined)
        if (speechMs < SpeakerThresholds.ENROLL_MIN_SPEECH_MS) {
            return EnrollResult.TooShort(speechMs)
        }
        if (!runtime.ensureLoaded()) {
            return EnrollResult.Failed("model")
        }
        val vectors = ArrayList<FloatArray>(pcmChunks.size)
        for (chunk in pcmChunks) {
            // Chunks with under 1 s of speech are skipped and failed embeddings dropped; if none
            // remain, average returns null and enrollment fails.
            if (PcmEnergy.speechMs(chunk) < SpeakerThresholds.ENROLL_MIN_SEGMENT_MS) continue
            val vec = runtime.embedPcm16(chunk) ?: continue
            vectors.add(vec)
        }
        val avg = SpeakerEmbeddings.average(vectors)
            ?: return EnrollResult.Failed("embed")
        store.saveRole(role, avg)
        return EnrollResult.Ok(speechMs)
    }

    suspend fun tryUtterance(pcm: ByteArray): TryResult {
        val enrolled = store.current().isReady
        val modelReady = runtime.ensureLoaded()
        if (!enrolled || !modelReady) {
            return TryResult(SpeakerKind.Unknown, enrolled, modelReady)
        }
        // Clips with under 1 s of speech return Unknown without running classify.
        if (PcmEnergy.speechMs(pcm) < SpeakerThresholds.ENROLL_MIN_SEGMENT_MS) {
            return TryResult(SpeakerKind.Unknown, enrolled = true, modelReady = true)
        }
        val kind = classify(pcm)
        return TryResult(kind, enrolled = true, modelReady = true)
    }

    /** [tryUtterance] for the voiceprint page's test: short clips are told apart from failures. */
    suspend fun identify(pcm: ByteArray): IdentifyResult {
        val result = tryUtterance(pcm)
        return when {
            !result.enrolled || !result.modelReady -> IdentifyResult.Failed
            // tryUtterance reports a short clip as Unknown, so speech length is measured a second
            // time to map it to TooShort instead of the else branch's Failed.
            PcmEnergy.speechMs(pcm) < SpeakerThresholds.ENROLL_MIN_SEGMENT_MS -> IdentifyResult.TooShort
            result.kind == SpeakerKind.Adult -> IdentifyResult.Adult
            result.kind == SpeakerKind.Child -> IdentifyResult.Child
            else -> IdentifyResult.Failed
        }
    }

    fun deleteAll() {
        store.clear()
    }

    /**
     * Concatenates chunks in order; enroll uses the result only to measure total speech.
     */
    private fun join(chunks: List<ByteArray>): ByteArray {
        val total = chunks.sumOf { it.size }
        val out = ByteArray(total)
        var offset = 0
        for (chunk in chunks) {
            System.arraycopy(chunk, 0, out, offset, chunk.size)
            offset += chunk.size
        }
        return out
    }

    companion object {
        fun recorder(context: Context): EnrollmentRecorder = EnrollmentRecorder(context)
    }
}
