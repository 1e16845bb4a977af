package me.rensalio.xiaotonghua.voiceprint

/**
 * Speaker identification for one utterance.
 *
 *  1. [markUtteranceStart] – marks where the utterance begins
 *  2. [snapshotUtterance] – the PCM heard since the mark
 *  3. [classify] – labels the utterance
 *
 * The defaults do nothing and classify every utterance as Child.
 */
interface SpeakerTagger {
    fun markUtteranceStart(): Unit = Unit
    fun snapshotUtterance(): ByteArray = ByteArray(0)
    /**
     * Without an override, every utterance counts as Child and never as Adult.
     */
    suspend fun classify(pcm: ByteArray): SpeakerKind = SpeakerKind.Child
}
