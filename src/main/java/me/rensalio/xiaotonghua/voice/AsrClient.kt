package me.rensalio.xiaotonghua.voice

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Receives recognised text; [isFinal] marks the end of a sentence. */
fun interface TranscriptListener {
    fun onTranscript(text: String, isFinal: Boolean)
}

/**
 * Streaming speech recognition of the child's voice.
 *
 * [start] opens the microphone and reports transcripts to the listener until [stop].
 */
interface AsrClient {
    val providerName: String
    val isStub: Boolean

    suspend fun start(listener: TranscriptListener)
    suspend fun stop()

    /**
     * The live transcript as a flow: each element is [baseline] followed by the text of the
     * current sentence. A new sentence starts over, so collectors see the text restart. The
     * caller stops the client when it is done.
     */
    fun transcribeLiveSegmented(baseline: String): Flow<String> = callbackFlow {
        start { text, _ -> trySend(baseline + text) }
        awaitClose()
    }
}
