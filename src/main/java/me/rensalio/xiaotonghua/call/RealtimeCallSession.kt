package me.rensalio.xiaotonghua.call

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.rensalio.xiaotonghua.conversation.ConversationHistory
import me.rensalio.xiaotonghua.llm.ChatTurn
import me.rensalio.xiaotonghua.llm.KidFriendlyErrors
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.voice.RealtimeDuplex
import me.rensalio.xiaotonghua.voice.RealtimeDuplexListener
import me.rensalio.xiaotonghua.voice.RealtimeSessionConfig
import me.rensalio.xiaotonghua.voiceprint.NoOpSpeakerTagger
import me.rensalio.xiaotonghua.voiceprint.SpeakerDecision
import me.rensalio.xiaotonghua.voiceprint.SpeakerKind
import me.rensalio.xiaotonghua.voiceprint.SpeakerTagger
import me.rensalio.xiaotonghua.voiceprint.SpeakerThresholds

/**
 * Orchestrates a realtime speak-to-speak call over a [RealtimeDuplex].
 *
 * Completed user/assistant turns are written to the shared [ConversationHistory],
 * and its snapshot is handed to the duplex at connect, so memory holds across engines.
 */
class RealtimeCallSession(
    private val duplex: RealtimeDuplex,
    private val systemPrompt: String,
    private val model: String,
    private val voice: String,
    private val scope: CoroutineScope,
    private val settings: () -> ParentSettings,
    /** The **shared** cross-engine memory; read at connect and written on each committed turn. */
    private val history: ConversationHistory,
    /** Called with 1 for each second of call time; ticking starts before the connect. */
    private val onUsageTick: (Long) -> Unit = {},
    /**
     * Runs with the call's turns **after** the duplex stops but **before** the
     * history is cleared. Never throws into hangup.
     */
    private val onBeforeHistoryClear: (List<ChatTurn>) -> Unit = {},
    /**
     * Speaker tagger: the utterance start is marked via [SpeakerTagger.markUtteranceStart]
     * when user speech starts, and the utterance is classified once the final transcript
     * arrives; on a timeout or failure the turn falls back to [SpeakerKind.Child].
     */
    internal val speakerTagger: SpeakerTagger = NoOpSpeakerTagger,
) : KidCall {

    private val _state = MutableStateFlow<CallState>(CallState.Idle)
    override val state: StateFlow<CallState> = _state.asStateFlow()

    private var loopJob: Job? = null
    /**
     * Kicked after the child goes quiet at the open so the model speaks first on a
     * silent cold start (see [armOpeningPickup]). Cancelled the moment real child
     * speech is heard, so the model never answers over them.
     */
    private var openingJob: Job? = null
    /** True once the child has spoken (or we've fired the pickup) — the pickup fires at most once. */
    private var openingUsed = false
    /** One-shot speaker classification for the in-flight user turn. */
    private var tagJob: Job? = null
    /** Ticks call-time usage once a second while the session runs. */
    private var usageJob: Job? = null

    /** Final user transcript for the in-flight turn. */
    private var pendingUser: String = ""
    private var pendingSpeaker: SpeakerKind = SpeakerKind.Child
    private val pendingAssistant = StringBuilder()

    override fun start() {
        if (isInCall(_state.value)) return
        // Checked before connecting, so no usage tick is spent on a call that cannot run.
        if (settings().isOverDailyLimit) {
            _state.value = CallState.DailyLimitReached
            return
        }
        _state.value = CallState.Connecting
        // Each call gets a fresh opening pickup.
        openingUsed = false
        pendingUser = ""; pendingSpeaker = SpeakerKind.Child
        pendingAssistant.setLength(0)
        loopJob = scope.launch {
            try {
                // Start ticking BEFORE connect so the connect itself is on the clock.
                startUsageTicker()
                duplex.connect(
                    RealtimeSessionConfig(
                        instructions = systemPrompt,
                        // Prior turns from the shared memory.
                        history = history.snapshot(),
                        model = model,
                        voice = voice,
                    ),
                    listener,
                )
            } catch (e: CancellationException) {
                // Rethrown so that a hangup cancelling loopJob mid-connect is not reported through
                // failCall as a failure.
                throw e
            } catch (e: Throwable) {
                failCall(KidFriendlyErrors.forDisplay(e))
            }
        }
    }

    fun hangup() = hangup(EndReason.ChildHangup)

    override fun hangup(reason: EndReason) {
        cancelOpeningPickup(consumed = true)
        loopJob?.cancel(); loopJob = null
        usageJob?.cancel(); usageJob = null
        // Stop the duplex first so no late callback touches `history` once the
        // clear below has run. Then flush the final (possibly half-spoken) turn,
        // hand the turns to the callback, and clear.
        duplex.stop()
        commitPendingTurn()
        val realtimeTurns = history.snapshot()
        // Isolated: a callback failure must not stop the teardown.
        try { onBeforeHistoryClear(realtimeTurns) } catch (_: Throwable) {}
        history.clear()
        // DailyLimitReached is not Ended, so the delayed reset below leaves it in place until
        // dismissLimit.
        _state.value = if (reason == EndReason.DailyLimit) CallState.DailyLimitReached
            else CallState.Ended(reason)
        scope.launch {
            delay(RETURN_TO_IDLE_MS)
            // Resets only if still Ended, so a call started within the 1.2 s is not knocked back
            // to Idle.
            if (_state.value is CallState.Ended) _state.value = CallState.Idle
        }
    }

    /**
     * End for a mode switch: stops the call and commits the pending turn, but keeps
     * the history and goes straight to Idle without an ended state.
     */
    override fun stopForModeSwitch() {
        cancelOpeningPickup(consumed = true)
        loopJob?.cancel(); loopJob = null
        usageJob?.cancel(); usageJob = null
        // Commit whatever we were mid-way through, then vacate.
        duplex.stop()
        commitPendingTurn()
        // No onBeforeHistoryClear and no clear: the history carries over to the next engine.
        _state.value = CallState.Idle
    }

    override fun dismissLimit() {
        // Failed is dismissible too, ahead of its own delayed reset.
        if (_state.value is CallState.DailyLimitReached || _state.value is CallState.Failed) {
            _state.value = CallState.Idle
        }
    }

    private val listener = object : RealtimeDuplexListener {
        override fun onReady() {
            // Accepted while Connecting or already in a call; after hangup or failure it is
            // ignored.
            if (_state.value is CallState.Connecting || isInCall(_state.value)) {
                _state.value = CallState.Listening()
                // Cold start: the child may say nothing, so give them a beat of
                // pickup, then have the model speak first.
                armOpeningPickup()
            }
        }

        override fun onUserSpeechStarted() {
            if (!isInCall(_state.value)) return
            // The child spoke after all — real speech always wins over the pickup.
            cancelOpeningPickup(consumed = true)
            // New user utterance → close out any prior one we may still be holding.
            commitPendingTurn()
            // Mark the utterance start so the speaker tag covers the utterance beginning now.
            speakerTagger.markUtteranceStart()
            _state.value = CallState.Listening()
        }

        override fun onUserTranscript(text: String, isFinal: Boolean) {
            if (!isInCall(_state.value)) return
            // Any transcript means the child is talking, so the pickup must not fire.
            cancelOpeningPickup(consumed = true)
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return
            if (isFinal) {
                pendingUser = trimmed
                // Classify the finished turn once; guard against a stall only.
                startTag()
                // Wait for the reply in `Thinking`.
                _state.value = CallState.Thinking
            } else {
                _state.value = CallState.Listening(trimmed)
            }
        }

        override fun onAssistantTranscript(text: String, isFinal: Boolean) {
            if (!isInCall(_state.value)) return
            if (isFinal) {
                // Transcript-done is authoritative over the deltas we've been
                // appending; replace, don't append, so the line isn't doubled.
                if (text.isNotBlank()) {
                    // Only a non-blank final replaces the deltas; a blank final keeps what was
                    // streamed.
                    pendingAssistant.setLength(0)
                    pendingAssistant.append(text.trim())
                }
            } else if (text.isNotEmpty()) {
                pendingAssistant.append(text)
            }
            val sofar = pendingAssistant.toString()
            // A blank final or empty delta leaves the state unchanged.
            if (sofar.isNotEmpty()) {
                _state.value = CallState.Speaking(sofar)
            }
        }

        override fun onResponseDone() {
            if (!isInCall(_state.value)) return
            commitPendingTurn()
            if (isInCall(_state.value)) {
                _state.value = CallState.Listening()
            }
        }

        override fun onFailed(message: String) = failCall(message)

        override fun onClosed() {
            // No-op: teardown is settled in `hangup` and `failCall`.
        }
    }

    /** Write the in-flight user/assistant pair to the conversation memory. */
    private fun commitPendingTurn() {
        val u = pendingUser.trim()
        val a = pendingAssistant.toString().trim()
        // The buffers are reset before the early return, so the next turn always starts empty.
        pendingUser = ""; pendingAssistant.setLength(0)
        val kind = pendingSpeaker
        pendingSpeaker = SpeakerKind.Child
        // A one-sided turn, such as the opening pickup's reply with no user text, is still stored.
        if (u.isEmpty() && a.isEmpty()) return
        history.append(user = u, assistant = a, speaker = kind)
    }

    private fun startTag() {
        // The snapshot is taken synchronously, so it holds the utterance as of the final
        // transcript and not later audio.
        val snapshot = speakerTagger.snapshotUtterance()
        // The turn counts as Child until classification returns.
        pendingSpeaker = SpeakerKind.Child
        // Cancels any earlier classification so its result cannot overwrite this turn's speaker.
        tagJob?.cancel()
        tagJob = scope.launch {
            val raw = runCatching {
                withTimeout(SpeakerThresholds.CLASSIFY_TIMEOUT_MS) {
                    speakerTagger.classify(snapshot)
                }
            }.getOrDefault(SpeakerKind.Child)
            // This takes effect only if it lands before commitPendingTurn reads pendingSpeaker. A
            // timeout past 400 ms or any exception yields Child.
            pendingSpeaker = SpeakerDecision.forHistory(raw)
        }
    }

    /**
     * The model speaks first on a silent cold start (at most once).
     *
     * The server only answers after child speech, so with a silent child nobody
     * would ever be greeted. After 5 s, if the pickup is still unused and the call
     * is still `Listening`, a single assistant turn is requested.
     */
    private fun armOpeningPickup() {
        // Fires at most once per call, even if onReady arrives again.
        if (openingUsed) return
        openingJob?.cancel()
        openingJob = scope.launch {
            delay(CallOpening.SILENCE_MS)
            // Re-checked after the wait in case speech was heard while this job was still pending.
            if (openingUsed) return@launch            // child spoke — don't interrupt
            // Thinking or Speaking here means the child or the model already took the turn.
            if (_state.value !is CallState.Listening) return@launch  // child spoke + answered
            openingUsed = true
            duplex.requestAssistantTurn()
        }
    }

    private fun cancelOpeningPickup(consumed: Boolean) {
        openingJob?.cancel(); openingJob = null
        if (consumed) openingUsed = true
    }

    /** A call-time failure (connect or runtime): end the call, show an age-safe line, vacate. */
    private fun failCall(message: String) {
        // Makes failCall a no-op after hangup or a prior failure, so late onFailed callbacks are
        // dropped.
        if (_state.value !is CallState.Connecting && !isInCall(_state.value)) return
        cancelOpeningPickup(consumed = true)
        loopJob?.cancel(); loopJob = null
        usageJob?.cancel(); usageJob = null
        duplex.stop()
        commitPendingTurn()
        val realtimeTurns = history.snapshot()
        try { onBeforeHistoryClear(realtimeTurns) } catch (_: Throwable) {}
        history.clear()
        // Wrapped in a Throwable so the same forDisplay mapping applies to listener messages.
        _state.value = CallState.Failed(KidFriendlyErrors.forDisplay(Throwable(message)))
        scope.launch {
            delay(RETURN_TO_IDLE_MS)
            if (_state.value is CallState.Failed) _state.value = CallState.Idle
        }
    }

    /**
     * Tick call-time usage once a second while the call is connecting or in progress.
     * Once it ticks past the daily cap the call hangs up and settles as
     * [CallState.DailyLimitReached].
     */
    private fun startUsageTicker() {
        usageJob?.cancel()
        usageJob = scope.launch {
            // The state is checked before each wait, so the loop stops on the next pass after the
            // call leaves Connecting or the call states.
            while (isActive && (isInCall(_state.value) || _state.value is CallState.Connecting)) {
                delay(1_000L)
                onUsageTick(1L)
                if (settings().isOverDailyLimit) {
                    // This call cancels the very job it runs in. Cancellation is cooperative, so
                    // hangup still completes, and the return ends the loop.
                    hangup(EndReason.DailyLimit)
                    return@launch
                }
            }
        }
    }

    /** Listening, thinking or speaking: the call is up (connecting is not yet). */
    private fun isInCall(state: CallState): Boolean =
        state is CallState.Listening || state is CallState.Thinking || state is CallState.Speaking

    private companion object {
        const val RETURN_TO_IDLE_MS: Long = 1_200L
    }
}
