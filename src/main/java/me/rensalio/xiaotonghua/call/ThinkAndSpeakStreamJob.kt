package me.rensalio.xiaotonghua.call

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlin.jvm.internal.Ref
import me.rensalio.xiaotonghua.llm.ChatTurn
import me.rensalio.xiaotonghua.llm.FirstSentence

/**
 * Runs one streamed LLM turn. Each streamed delta goes through noteDelta, which may
 * complete [firstReady] early so speech can start while the rest streams in. If nothing
 * signalled it during the stream, [firstReady] is completed with the full reply.
 *
 * On a streaming failure after [firstReady] completed, the buffered text is used, falling
 * back to a non-streaming reply if the buffer is blank. On a failure before it completed,
 * the buffer is reset and the reply is fetched once with the non-streaming API.
 */
private suspend fun thinkAndSpeakStreamJob(
    session: CallSession,
    prior: List<ChatTurn>,
    utterance: String,
    firstReady: CompletableDeferred<String>,
    bufferLock: Any,
    buffer: StringBuilder,
    firstSignaled: Ref.BooleanRef,
): String {
    val onDelta = { delta: String -> noteDelta(bufferLock, session, firstReady, buffer, firstSignaled, delta) }
    return try {
        val reply = try {
            session.llm.replyStreaming(session.systemPrompt, prior, utterance, onDelta)
        } catch (c: CancellationException) {
            // Rethrow cancellation so a cancelled turn never falls through to the non-streaming
            // fetch below.
            throw c
        } catch (t: Throwable) {
            if (firstReady.isCompleted) {
                val partial = bufferedText(bufferLock, buffer)
                // Speech may already be using the buffered text, so keep it; fetch a full reply
                // only when nothing usable streamed.
                partial.ifBlank { session.llm.reply(session.systemPrompt, prior, utterance) }
            } else {
                // First emission hasn't fired yet: clear the partial buffer and re-emit
                // from a non-streaming fetch.
                synchronized(bufferLock) {
                    // Clear the partial text and reset the flag under the lock so the fallback
                    // reply is noted fresh, not appended to stale deltas.
                    buffer.clear()
                    firstSignaled.element = false
                }
                val fallback = session.llm.reply(session.systemPrompt, prior, utterance)
                noteDelta(bufferLock, session, firstReady, buffer, firstSignaled, fallback)
                fallback
            }
        }
        // Backstop: if `noteDelta` didn't complete firstReady on this stream, unblock the
        // pipeline with the full reply.
        if (!firstReady.isCompleted) {
            // Keep firstSignaled in step with firstReady for readers holding bufferLock.
            synchronized(bufferLock) { firstSignaled.element = true }
            firstReady.complete(reply)
        }
        reply
    } catch (c: CancellationException) {
        // The fallback fetch can also fail or be cancelled; settle firstReady so anything awaiting
        // it is not left suspended.
        if (!firstReady.isCompleted) firstReady.cancel(c)
        throw c
    } catch (t: Throwable) {
        if (!firstReady.isCompleted) firstReady.completeExceptionally(t)
        throw t
    }
}

/**
 * Appends [delta] to [buffer] and completes [firstReady] with the first sentence once there is
 * one; while the session is speaking it shows the text so far.
 */
private fun noteDelta(
    bufferLock: Any,
    session: CallSession,
    firstReady: CompletableDeferred<String>,
    buffer: StringBuilder,
    firstSignaled: Ref.BooleanRef,
    delta: String,
) {
    if (delta.isEmpty()) return
    var first: String? = null
    val full = synchronized(bufferLock) {
        buffer.append(delta)
        val text = buffer.toString()
        if (!firstSignaled.element) {
            FirstSentence.split(text)?.let {
                firstSignaled.element = true
                first = it.first
            }
        }
        text
    }
    if (session._state.value is CallState.Speaking) session._state.value = CallState.Speaking(full)
    first?.let { firstReady.complete(it) }
}

private fun bufferedText(bufferLock: Any, buffer: StringBuilder): String =
    synchronized(bufferLock) { buffer.toString() }
