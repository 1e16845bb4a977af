package me.rensalio.xiaotonghua.call

import kotlinx.coroutines.flow.StateFlow

/** The call driver the UI talks to. */
interface KidCall {
    val state: StateFlow<CallState>
    fun start()
    /**
     * Defaults to a child hangup; other end causes must pass their reason.
     */
    fun hangup(reason: EndReason = EndReason.ChildHangup)
    /** Tear down the audio pipeline for a mode switch while a call is live. */
    fun stopForModeSwitch()
    /**
     * Called after the kid dismisses a lifecycle-limit screen (daily limit / empty
     * credits).
     */
    fun dismissLimit()
}
