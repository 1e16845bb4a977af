/*
 * Feeds ASR callbacks into shared refs that the listening loop polls.
 */
package me.rensalio.xiaotonghua.call

import kotlin.jvm.internal.Ref

internal suspend fun CallSession.runAsrForUtterance(
    activityEpoch: Ref.IntRef,
    finalText: Ref.ObjectRef<String?>,
    lastPartial: Ref.ObjectRef<String>,
) {
    asr.start { text, isFinal ->
        activityEpoch.element += 1
        // Every callback counts as activity, and a final result ends the listening loop.
        if (isFinal) {
            finalText.element = text
        } else {
            lastPartial.element = text
            (_state.value as? CallState.Listening)?.let {
                _state.value = it.copy(text)
            }
        }
    }
}
