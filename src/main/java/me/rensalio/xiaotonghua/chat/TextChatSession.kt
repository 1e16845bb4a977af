/*
 * Runs one text chat as a state machine published through `state`. `start` seeds the visible
 * bubbles from the conversation history and starts a once-per-second usage ticker. `send` launches
 * one coroutine per turn that asks the LLM, records the exchange in history and optionally speaks
 * the reply, moving the phase from WaitingForChild to Thinking, then to Speaking or back to
 * WaitingForChild. The turn job, usage job and `pendingUser` are shared mutable state; every stop
 * path cancels both jobs, stops speech and saves any unanswered user text before leaving Active.
 * Only `end` and the daily-limit path clear the history, after passing its snapshot to
 * `onBeforeHistoryClear`.
 */
package me.rensalio.xiaotonghua.chat

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import me.rensalio.xiaotonghua.conversation.ConversationHistory
import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.llm.ChatTurn
import me.rensalio.xiaotonghua.llm.KidFriendlyErrors
import me.rensalio.xiaotonghua.llm.LlmClient
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.voice.TtsClient

/**
 * Text chat session: user text in, assistant text out, optional TTS playback.
 */
class TextChatSession(
    private val llm: LlmClient,
    private val tts: TtsClient?,
    private val systemPrompt: String,
    private val scope: CoroutineScope,
    private val settings: () -> ParentSettings,
    private val history: ConversationHistory,
    private val onUsageTick: (Long) -> Unit = {},
    private val speakRepliesDefault: Boolean = true,
    private val onBeforeHistoryClear: (List<ChatTurn>) -> Unit = {},
) {
    private companion object {
        /**
         * Caps only the bubbles held in state, not the history: 20 bubbles plus a new message make
         * 21, and `takeLast` drops the oldest.
         */
        const val MAX_VISIBLE_BUBBLES = 20
    }

    private val _state = MutableStateFlow<TextChatState>(TextChatState.Idle)
    val state: StateFlow<TextChatState> = _state.asStateFlow()

    private var turnJob: Job? = null
    private var usageJob: Job? = null
    // Reset to the default in `start`, so a toggle made during one session does not carry into the
    // next.
    private var ttsEnabled = speakRepliesDefault && tts != null

    // Holds the text of a turn whose reply is not yet in history, so stop and failure paths can
    // record it with an empty reply.
    private var pendingUser: String = ""

    fun start() {
        // A second `start` while in chat leaves the state and the running ticker untouched.
        if (_state.value.isInChat) return
        if (settings().isOverDailyLimit) {
            _state.value = TextChatState.DailyLimitReached
            return
        }
        ttsEnabled = speakRepliesDefault && tts != null
        val seeded = history.toBubbles(MAX_VISIBLE_BUBBLES)
        _state.value = TextChatState.Active(
            bubbles = seeded,
            phase = TextChatPhase.WaitingForChild,
            ttsEnabled = ttsEnabled,
        )
        startUsageTicker()
    }

    fun send(userText: String) {
        val text = userText.trim()
        if (text.isEmpty()) return
        val active = _state.value as? TextChatState.Active ?: return
        if (active.phase != TextChatPhase.WaitingForChild) return
        if (settings().isOverDailyLimit) {
            endForDailyLimit()
            return
        }

        // A previous job can still be alive after `stopSpeaking` has returned the phase to
        // WaitingForChild, so it is cancelled before the new turn begins.
        turnJob?.cancel()
        pendingUser = text
        turnJob = scope.launch {
            try {
                val withUser = (active.bubbles + TextChatBubble(ChatRole.User, text))
                    .takeLast(MAX_VISIBLE_BUBBLES)
                _state.value = active.copy(
                    bubbles = withUser,
                    phase = TextChatPhase.Thinking,
                    error = "",
                )

                // The snapshot is taken before appending, so `turns` holds only earlier exchanges
                // and the new text is passed separately.
                val turns = history.snapshot()
                val reply = llm.reply(systemPrompt, turns, text)

                // Falls back to `text` in case `pendingUser` was already committed and blanked by
                // another path.
                val userToRecord = pendingUser.ifBlank { text }
                pendingUser = ""
                history.append(userToRecord, reply)

                val withReply = (withUser + TextChatBubble(ChatRole.Assistant, reply))
                    .takeLast(MAX_VISIBLE_BUBBLES)
                // Reads the current state rather than `active`, so a TTS toggle made during
                // Thinking is honoured; if the state left Active, the turn stops without touching
                // it.
                val before = _state.value as? TextChatState.Active ?: return@launch
                val speaking = before.ttsEnabled && tts != null
                _state.value = before.copy(
                    bubbles = withReply,
                    phase = if (speaking) TextChatPhase.Speaking else TextChatPhase.WaitingForChild,
                    error = "",
                )

                if (speaking) {
                    try {
                        tts!!.speak(reply)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (_: Throwable) {
                        // Keep the text visible even if playback fails.
                    }
                    val after = _state.value as? TextChatState.Active
                    // Only resets when still Speaking, since `stopSpeaking` may already have moved
                    // the phase.
                    if (after?.phase == TextChatPhase.Speaking) {
                        _state.value = after.copy(phase = TextChatPhase.WaitingForChild)
                    }
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                // If the LLM call failed, the user text is saved with an empty reply; if it was
                // already recorded, `pendingUser` is blank and nothing is added.
                commitPendingUser()
                val message = KidFriendlyErrors.forDisplay(t)
                val now = _state.value
                if (now is TextChatState.Active) {
                    _state.value = now.copy(
                        phase = TextChatPhase.WaitingForChild,
                        error = message,
                    )
                } else {
                    // A non-Active state becomes Failed, which `dismissLimit` returns to Idle.
                    _state.value = TextChatState.Failed(message)
                }
            }
        }
    }

    fun setTtsEnabled(enabled: Boolean) {
        ttsEnabled = enabled && tts != null
        _state.update {
            if (it !is TextChatState.Active) return@update it
            if (!ttsEnabled) tts?.stop()
            it.copy(ttsEnabled = ttsEnabled)
        }
    }

    fun stopSpeaking() {
        tts?.stop()
        _state.update {
            if (it is TextChatState.Active && it.phase == TextChatPhase.Speaking) {
                it.copy(phase = TextChatPhase.WaitingForChild)
            } else {
                it
            }
        }
    }

    fun end() {
        stopPipeline()
        commitPendingUser()
        notifyHistoryClearing()
        history.clear()
        _state.value = TextChatState.Idle
    }

    // Unlike `end`, keeps the history, so a later `start` shows the same bubbles.
    fun stopForModeSwitch() {
        stopPipeline()
        commitPendingUser()
        _state.value = TextChatState.Idle
    }

    fun dismissLimit() {
        if (_state.value is TextChatState.DailyLimitReached ||
            _state.value is TextChatState.Failed
        ) {
            _state.value = TextChatState.Idle
        }
    }

    private fun endForDailyLimit() {
        stopPipeline()
        commitPendingUser()
        notifyHistoryClearing()
        history.clear()
        _state.value = TextChatState.DailyLimitReached
    }

    private fun commitPendingUser() {
        val p = pendingUser.trim()
        pendingUser = ""
        if (p.isEmpty()) return
        history.append(p, "")
    }

    private fun notifyHistoryClearing() {
        val turns = history.snapshot()
        // A failing callback is ignored so the history is still cleared afterwards.
        runCatching { onBeforeHistoryClear(turns) }
    }

    private fun stopPipeline() {
        turnJob?.cancel()
        turnJob = null
        usageJob?.cancel()
        usageJob = null
        tts?.stop()
    }

    private fun startUsageTicker() {
        usageJob?.cancel()
        usageJob = scope.launch {
            // Each tick comes after a full one-second delay, so a 2.5-second chat reports two
            // ticks.
            while (isActive && _state.value.isInChat) {
                delay(1_000)
                onUsageTick(1L)
                if (settings().isOverDailyLimit) {
                    // `endForDailyLimit` cancels `usageJob`, which is this coroutine; the explicit
                    // return leaves the loop at once.
                    endForDailyLimit()
                    return@launch
                }
            }
        }
    }
}
