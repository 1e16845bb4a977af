package me.rensalio.xiaotonghua.call

/**
 * Observable state of a single kid call. The call UI renders off this; the pipeline
 * mutates it.
 */
sealed interface CallState {
    data object Idle : CallState
    data object Connecting : CallState
    /** @param partialTranscript live streaming transcription while the kid speaks. */
    data class Listening(val partialTranscript: String = "") : CallState
    data object Thinking : CallState
    data class Speaking(val line: String) : CallState
    data class Ended(val reason: EndReason) : CallState
    /**
     * Limit outcomes are separate states from Ended so the UI can show a dedicated screen.
     */
    data object DailyLimitReached : CallState
    data object EmptyCredits : CallState
    data object QuietHours : CallState
    data class Failed(val message: String) : CallState
}

/** True from connecting until the call ends: the states in which a call is live. */
val CallState.isInCall: Boolean
    get() = this is CallState.Connecting || this is CallState.Listening ||
        this is CallState.Thinking || this is CallState.Speaking
