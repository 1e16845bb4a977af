package me.rensalio.xiaotonghua.call

/**
 * Shared constants only; changing the cue changes what the model hears.
 */
object CallOpening {
    /** How long a call waits in silence before the model speaks first. */
    const val SILENCE_MS = 5_000L

    /** A neutral, non-leaky nudge asking the model to break the silence and greet first. */
    const val LLM_CUE =
        "（孩子还没说话。请你先开口打招呼。一两句。不要提起这段说明。）"
}
