package me.rensalio.xiaotonghua.call

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.rensalio.xiaotonghua.conversation.ConversationHistory
import me.rensalio.xiaotonghua.llm.ChatTurn
import me.rensalio.xiaotonghua.llm.FirstSentence
import me.rensalio.xiaotonghua.llm.KidFriendlyErrors
import me.rensalio.xiaotonghua.llm.LlmClient
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.voice.AsrClient
import me.rensalio.xiaotonghua.voice.TtsClient
import me.rensalio.xiaotonghua.voiceprint.NoOpSpeakerTagger
import me.rensalio.xiaotonghua.voiceprint.SpeakerDecision
import me.rensalio.xiaotonghua.voiceprint.SpeakerKind
import me.rensalio.xiaotonghua.voiceprint.SpeakerTagger
import me.rensalio.xiaotonghua.voiceprint.SpeakerThresholds

/**
 * Drives one call: connect → turn → utterance → LLM stream → TTS → idle, with
 * hangup / daily-limit / barge-in.
 */
class CallSession(
    internal val asr: AsrClient,
    internal val tts: TtsClient,
    internal val llm: LlmClient,
    internal val systemPrompt: String,
    internal val scope: CoroutineScope,
    private val settings: () -> ParentSettings,
    private val history: ConversationHistory,
    private val onUsageTick: (seconds: Long) -> Unit = {},
    /** Receives the history snapshot before [ConversationHistory.clear] on hangup / failure. */
    private val onBeforeHistoryClear: (List<ChatTurn>) -> Unit = {},
    /** Tags whose voice each utterance is. Defaults to [NoOpSpeakerTagger]. */
    internal val speakerTagger: SpeakerTagger = NoOpSpeakerTagger,
) : KidCall {

    private var loopJob: Job? = null

    /**
     * In-flight "tag the just-finished utterance" job. Started when a user
     * turn is finalised and awaited when the history turn is written.
     */
    private var tagJob: Deferred<SpeakerKind>? = null

    private var usageJob: Job? = null

    internal val _state = MutableStateFlow<CallState>(CallState.Idle)
    override val state: StateFlow<CallState> = _state.asStateFlow()

    /**
     * Buffered user-side text of the in-flight turn. A non-empty value means we
     * heard the child but haven't yet committed it together with an AI reply.
     * [commitUncommittedUser] flushes it as a user-only row if the call ends
     * before any reply arrives.
     */
    private var uncommittedUser: String = ""

    /** Speaker tag of the in-flight [uncommittedUser]. Defaults to [SpeakerKind.Child]. */
    private var uncommittedSpeaker: SpeakerKind = SpeakerKind.Child

    override fun start() {
        if (_state.value.isInCall) return
        if (settings().isOverDailyLimit) {
            _state.value = CallState.DailyLimitReached
            return
        }
        _state.value = CallState.Connecting
        loopJob = scope.launch {
            try {
                startUsageTicker()
                delay(CONNECT_MS)
                if (!isActive) return@launch
                conversationLoop()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Save captured turns (including any pending uncommitted user
                // text) before dropping the history.
                commitUncommittedUser()
                val toSave = history.snapshot()
                runCatching { onBeforeHistoryClear(toSave) }
                history.clear()
                _state.value = CallState.Failed(KidFriendlyErrors.forDisplay(e))
            } finally {
                // Runs on every exit, including normal loop end, so audio and the ticker never
                // outlive the loop.
                tts.stop()
                runCatching { asr.stop() }
                usageJob?.cancel()
            }
        }
    }

    /** Local / kid hangup. */
    fun hangup() = hangup(EndReason.ChildHangup)

    /**
     * Hang up with an explicit reason (e.g. daily-limit exceeded). Saves and
     * clears the history, then returns from Ended to Idle after a short delay.
     */
    override fun hangup(reason: EndReason) {
        // Jobs are cancelled and TTS stopped before the pending user text is committed and the
        // history snapshotted, so the saved list reflects where the call was cut.
        loopJob?.cancel()
        loopJob = null
        usageJob?.cancel()
        usageJob = null
        tts.stop()
        commitUncommittedUser()
        val toSave = history.snapshot()
        runCatching { onBeforeHistoryClear(toSave) }
        history.clear()
        // DailyLimitReached is not Ended, so the idle timer below leaves it until dismissLimit.
        _state.value = when (reason) {
            EndReason.DailyLimit -> CallState.DailyLimitReached
            else -> CallState.Ended(reason)
        }
        scope.launch {
            delay(RETURN_TO_IDLE_MS)
            // Only resets if still Ended, so a call started within 1.2 s is not knocked back to
            // Idle.
            if (_state.value is CallState.Ended) {
                _state.value = CallState.Idle
            }
        }
    }

    /** Switch capture modes mid-call. Cancels live clients and goes back to Idle. */
    override fun stopForModeSwitch() {
        loopJob?.cancel()
        loopJob = null
        usageJob?.cancel()
        usageJob = null
        tts.stop()
        // Unlike hangup, the history is neither snapshotted nor cleared; only the pending user
        // text is appended.
        commitUncommittedUser()
        // ASR is stopped asynchronously on the session scope.
        scope.launch { runCatching { asr.stop() } }
        _state.value = CallState.Idle
    }

    /** Dismiss daily-limit / failure back to Idle. */
    override fun dismissLimit() {
        if (_state.value is CallState.DailyLimitReached ||
            _state.value is CallState.Failed
        ) {
            _state.value = CallState.Idle
        }
    }

    /** Append a buffered user-only turn (no assistant reply) and clear the buffer. */
    private fun commitUncommittedUser() {
        val pending = uncommittedUser.trim()
        uncommittedUser = ""
        val speaker = uncommittedSpeaker
        uncommittedSpeaker = SpeakerKind.Child
        // Blank or whitespace-only text adds no row; the speaker is reset regardless.
        if (pending.isEmpty()) return
        history.append(pending, "", speaker)
    }

    /**
     * Kick off a background [Deferred] that asks the [SpeakerTagger] whose
     * voice the just-buffered utterance is. The result is awaited in
     * [speakUtteranceWithBargeIn] right before the history turn is written.
     */
    private fun startTag() {
        // Snapshot the utterance audio synchronously, before the tagging coroutine runs.
        val snapshot = speakerTagger.snapshotUtterance()
        tagJob = scope.async {
            val raw = runCatching {
                // Tagging gets 400 ms; a timeout or failure counts as Child before SpeakerDecision
                // is applied.
                withTimeout(SpeakerThresholds.CLASSIFY_TIMEOUT_MS) { speakerTagger.classify(snapshot) }
            }.getOrDefault(SpeakerKind.Child)
            SpeakerDecision.forHistory(raw)
        }
    }

    /**
     * Await the in-flight tag job (if any) with a time limit. Falls back to
     * [SpeakerKind.Child] on timeout, failure or absence.
     */
    private suspend fun awaitSpeaker(): SpeakerKind {
        // Each tag result is consumed once; a missing job means Child.
        val job = tagJob ?: return SpeakerKind.Child
        tagJob = null
        return runCatching { withTimeout(SpeakerThresholds.CLASSIFY_TIMEOUT_MS) { job.await() } }
            .getOrDefault(SpeakerKind.Child)
            // A hangup or mode switch during the wait still ends the turn: nothing is written
            // into the history it has already cleared.
            .also { currentCoroutineContext().ensureActive() }
    }

    private suspend fun conversationLoop() {
        // The first listen gets a short window so a silent kid still gets a
        // greeting; every later listen uses the full idle window.
        var firstListen = true
        var prefetchedUtterance: String? = null

        while (scope.isActive && _state.value.isInCall) {
            // Checked at every turn as well as by the usage ticker.
            if (settings().isOverDailyLimit) { hangup(EndReason.DailyLimit); return }

            // A barge-in is only the start of the next utterance: the listen hears the child out.
            val utterance = listenForUtterance(
                emptyIdleMs = if (firstListen) CallOpening.SILENCE_MS else LISTEN_EMPTY_IDLE_MS,
                heard = prefetchedUtterance.orEmpty(),
            )
            prefetchedUtterance = null

            if (utterance != null) {
                uncommittedUser = utterance
                // listenForUtterance has normally already started a tag for this utterance; starting
                // another would replace it.
                if (tagJob == null) startTag()
                _state.value = CallState.Thinking
                val prior = history.snapshot()
                // A non-null result is what the child said when barging in; the next listen goes on
                // from it.
                prefetchedUtterance = thinkAndSpeak(prior, utterance)
                firstListen = false
                // No pause after a barge-in, so the child's interruption is answered at once.
                if (prefetchedUtterance == null && _state.value.isInCall) {
                    // Short pause before listening again.
                    delay(800)
                }
                continue
            }

            // Only the first silent listen triggers a greeting; later empty listens just loop back
            // to listening.
            if (firstListen) {
                uncommittedUser = ""
                _state.value = CallState.Thinking
                val prior = history.snapshot()
                firstListen = false
                // A failed greeting does not end the call.
                prefetchedUtterance = runCatching {
                    thinkAndSpeak(
                        prior,
                        CallOpening.LLM_CUE,
                        persistUser = false,
                    )
                }.getOrNull()
                // Shows Listening when the greeting produced nothing and nothing else changed the
                // state.
                if (_state.value is CallState.Thinking) _state.value = CallState.Listening()
                if (prefetchedUtterance == null && _state.value.isInCall) {
                    delay(800)
                }
            }
        }
    }

    /**
     * Stream the LLM reply, start TTS on the first sentence, append the rest
     * once the stream finishes and commit history.
     * Returns the buffered user utterance if the child barges in, else null.
     */
    private suspend fun thinkAndSpeak(
        prior: List<ChatTurn>,
        utterance: String,
        persistUser: Boolean = true,
    ): String? = coroutineScope {
        // ASR is stopped concurrently while the reply is generated, without holding up the stream.
        launch { runCatching { asr.stop() } }
        val firstChunk = CompletableDeferred<String>()
        val accumulated = StringBuilder()
        val lock = Any()
        var firstChunkSent = false

        // Appends a streamed delta and completes [firstChunk] once a first sentence is available.
        fun noteDelta(delta: String) {
            if (delta.isEmpty()) return
            var first: String? = null
            // Deltas may arrive from another thread, so the buffer and firstChunkSent are guarded
            // together.
            val full = synchronized(lock) {
                accumulated.append(delta)
                val text = accumulated.toString()
                if (!firstChunkSent) {
                    val split = FirstSentence.split(text)
                    if (split != null) {
                        firstChunkSent = true
                        first = split.first
                    }
                }
                text
            }
            // Live text is shown only once speaking has begun; before the first chunk the state
            // stays Thinking.
            if (_state.value is CallState.Speaking) {
                _state.value = CallState.Speaking(full)
            }
            first?.let { firstChunk.complete(it) }
        }

        fun bufferedText(): String = synchronized(lock) { accumulated.toString() }

        val streamJob = async {
            llm.streamReply(
                systemPrompt = systemPrompt,
                history = prior,
                userUtterance = utterance,
                onDelta = { delta -> noteDelta(delta) },
                onDone = { full ->
                    if (!firstChunk.isCompleted) {
                        // When onDone carries a blank text, the deltas streamed so far are used
                        // instead.
                        val text = full.ifBlank { bufferedText() }
                        // With no sentence boundary, the whole trimmed reply is the first part.
                        val part = FirstSentence.split(text)?.first ?: text.trim()
                        firstChunk.complete(part)
                    }
                },
                onError = { e ->
                    if (!firstChunk.isCompleted) firstChunk.completeExceptionally(e)
                    else throw e
                },
            )
        }
        val firstPart = firstChunk.await()
        // Waits for the stream to finish, then fails the turn with a kid-facing message.
        if (firstPart.isBlank()) {
            streamJob.await()
            throw IllegalStateException(KidFriendlyErrors.EMPTY_REPLY)
        }
        _state.value = CallState.Speaking(firstPart)
        speakUtteranceWithBargeIn(
            userText = if (persistUser) utterance else "",
            firstPart = firstPart,
            streamJob = streamJob,
        )
    }

    private suspend fun speakUtteranceWithBargeIn(
        userText: String,
        firstPart: String,
        streamJob: Deferred<String>,
    ): String? {
        var bargeIn: String? = null
        coroutineScope {
            val bargeInMonitor = launch {
                // Barge-in detection starts only 500 ms into the reply.
                delay(BARGE_IN_GRACE_MS)
                asr.transcribeLiveSegmented(baseline = "").collect { raw ->
                    val text = raw.trim()
                    if (text.isNotEmpty()) {
                        // Any non-empty transcript counts as a barge-in; playback stops but the
                        // reply is still awaited and recorded.
                        bargeIn = text
                        tts.stop()
                    }
                }
            }
            try {
                tts.openSpeak()
                tts.appendSpeak(firstPart)

                val fullReply = streamJob.await()
                val assistantText = fullReply.ifBlank { firstPart }
                if (_state.value is CallState.Speaking) {
                    _state.value = CallState.Speaking(assistantText)
                }

                // The speaker tag is awaited only here, just before the turn is written.
                uncommittedSpeaker = awaitSpeaker()
                history.append(userText, assistantText, uncommittedSpeaker)
                uncommittedUser = ""
                uncommittedSpeaker = SpeakerKind.Child

                // After a barge-in the remainder is not queued, though the full reply is already
                // in history.
                if (bargeIn == null) {
                    // Example: first part "你好！" and reply "你好！我是小安。" leave "我是小安。" to speak.
                    val rest = if (assistantText.startsWith(firstPart)) {
                        assistantText.substring(firstPart.length)
                    } else {
                        assistantText.trimStart().removePrefix(firstPart)
                    }
                    if (rest.isNotBlank()) tts.appendSpeak(rest)
                }
                tts.closeSpeak()
            } catch (e: Throwable) {
                tts.stop()
                throw e
            } finally {
                runCatching { asr.stop() }
                bargeInMonitor.cancel()
            }
        }
        return bargeIn
    }

    /**
     * Collect one child utterance from streaming ASR.
     *
     * The listen ends once [MIN_UTTERANCE_CODE_POINTS]+ code points have been
     * transcribed and no new text arrived for [LISTEN_COMMIT_IDLE_MS] ms. It
     * gives up after [emptyIdleMs] when nothing is heard at all, and after
     * [LISTEN_WALL_MS] without progress. Returns null for an empty listen.
     */
    private suspend fun listenForUtterance(
        emptyIdleMs: Long = LISTEN_EMPTY_IDLE_MS,
        /** Text already heard of this utterance (a barge-in); what is heard next follows it. */
        heard: String = "",
    ): String? =
        try {
            _state.value = CallState.Listening()
            speakerTagger.markUtteranceStart()
            var committed: String? = null
            var latest = heard
            var segmentStart = heard.length

            coroutineScope {
                val endSignal = CompletableDeferred<String?>()
                // A one-element array so both child coroutines share one mutable timestamp.
                val lastProgressMs = longArrayOf(System.currentTimeMillis())

                val partialJob = launch {
                    asr.transcribeLiveSegmented(baseline = "").collect { raw ->
                        val text = raw.trim()
                        if (text.isEmpty()) return@collect
                        // The ASR may restart its segment mid-turn. Example: latest "你好吗" then raw
                        // "我想" does not continue it, so segmentStart becomes 3 and latest becomes
                        // "你好吗我想"; a later "我想玩" continues the new segment, giving "你好吗我想玩".
                        val current = latest.substring(segmentStart)
                        // A new segment that doesn't continue the current one: keep
                        // the earlier text and append, so the turn doesn't roll back. A shorter
                        // partial of the current one is a correction, which the guard below drops.
                        val segmentRestarted =
                            current.isNotEmpty() && !text.startsWith(current) && !current.startsWith(text)
                        if (!segmentRestarted && text.length < current.length) {
                            return@collect
                        }
                        if (segmentRestarted) segmentStart = latest.length
                        val merged = latest.substring(0, segmentStart) + text
                        if (merged != latest) {
                            latest = merged
                            // Only real growth resets the idle clock; repeated identical partials
                            // do not extend the listen.
                            lastProgressMs[0] = System.currentTimeMillis()
                        }
                    }
                }

                val noProgressCommitJob = launch {
                    var emptyIdleMark = System.currentTimeMillis()
                    while (!endSignal.isCompleted) {
                        delay(80)
                        val now = System.currentTimeMillis()
                        if (latest.isEmpty()) {
                            if ((now - emptyIdleMark) >= emptyIdleMs) {
                                endSignal.complete(null)
                                break
                            }
                            continue
                        }
                        // The empty-idle window only counts time with no text at all; once
                        // anything is heard it keeps restarting.
                        emptyIdleMark = now
                        val idle = now - lastProgressMs[0]
                        // Measured from the last progress. With two or more code points the 900 ms
                        // commit normally fires first, so this mainly ends a listen stuck on a
                        // single code point.
                        if (idle >= LISTEN_WALL_MS) {
                            endSignal.complete(null)
                            break
                        }
                        // Counted in code points, so "好" alone never commits on idle while "好的"
                        // does after 900 ms of quiet.
                        if (latest.codePointCount(0, latest.length) >= MIN_UTTERANCE_CODE_POINTS &&
                            idle >= LISTEN_COMMIT_IDLE_MS
                        ) {
                            endSignal.complete(latest.trim().takeIf { it.isNotEmpty() })
                            break
                        }
                    }
                }

                try {
                    committed = endSignal.await()
                } finally {
                    partialJob.cancel()
                    noProgressCommitJob.cancel()
                    // Joining the collector ensures latest is no longer written when the fallback
                    // below reads it.
                    partialJob.join()
                }
            }

            val committedText = committed?.trim() ?: ""
            if (committedText.isNotEmpty()) {
                startTag()
                committedText
            } else {
                // The listen ended without a commit, but text heard so far is still used if it
                // meets the minimum length.
                val fallback = latest.trim()
                if (fallback.codePointCount(0, fallback.length) >= MIN_UTTERANCE_CODE_POINTS) {
                    startTag()
                    fallback
                } else {
                    null
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            val message = KidFriendlyErrors.forDisplay(e)
            // Only the listed messages count as transient; anything else reaches start() and fails
            // the call.
            if (message !in SOFT_LISTEN_ERRORS) throw e
            runCatching { asr.stop() }
            // Transient listen error: back off briefly and treat it as an empty listen.
            delay(300)
            null
        }

    /** Reports usage once per second while in a call; hangs up at the daily limit. */
    private fun startUsageTicker() {
        usageJob?.cancel()
        usageJob = scope.launch {
            while (isActive && _state.value.isInCall) {
                // Usage is reported after each full second, so a call shorter than one second
                // reports nothing.
                delay(1_000)
                onUsageTick(1)
                if (settings().isOverDailyLimit) {
                    hangup(EndReason.DailyLimit)
                    return@launch
                }
            }
        }
    }

    internal companion object {
        const val CONNECT_MS = 400L
        const val BARGE_IN_GRACE_MS = 500L
        const val RETURN_TO_IDLE_MS = 1_200L
        /** How long a listen waits when nothing is heard at all. */
        const val LISTEN_EMPTY_IDLE_MS = 15_000L
        const val LISTEN_WALL_MS = 90_000L
        /** Minimum transcript length, in code points, before an idle commit ends the listen. */
        const val MIN_UTTERANCE_CODE_POINTS = 2
        /** Time without new ASR text that ends the listen. */
        const val LISTEN_COMMIT_IDLE_MS = 900L
        /** Transient listen errors: treated like an empty listen, not a failed call. */
        val SOFT_LISTEN_ERRORS = setOf(
            KidFriendlyErrors.LISTEN_TIMEOUT,
            KidFriendlyErrors.LISTEN_UNCLEAR,
            KidFriendlyErrors.EAR_LINE_PROBLEM,
            KidFriendlyErrors.NETWORK_SLOW,
            KidFriendlyErrors.NETWORK_BROKEN,
        )
    }
}

/**
 * [LlmClient.replyStreaming] with its outcome handed on: the full reply to [onDone], a failure to
 * [onError]. A failure that [onError] does not rethrow leaves an empty reply.
 */
private suspend fun LlmClient.streamReply(
    systemPrompt: String,
    history: List<ChatTurn>,
    userUtterance: String,
    onDelta: (String) -> Unit,
    onDone: (String) -> Unit,
    onError: (Throwable) -> Unit,
): String =
    try {
        replyStreaming(systemPrompt, history, userUtterance, onDelta).also(onDone)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        onError(e)
        ""
    }
