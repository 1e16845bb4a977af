/*
 * Listens for one utterance by running ASR in a child coroutine and polling every 50 ms. Polling
 * stops when a final result arrives, the state leaves Listening, the wall limit passes, or silence
 * lasts long enough. ASR is then stopped and cancelled.
 */
package me.rensalio.xiaotonghua.call

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private suspend fun CallSession.listenForUtterance(
    activityEpoch: Ref.IntRef,
    finalText: Ref.ObjectRef<String?>,
    lastPartial: Ref.ObjectRef<String>,
    emptyIdleMs: Long,
) = coroutineScope {
    val asrJob = launch { runAsrForUtterance(activityEpoch, finalText, lastPartial) }
    try {
        var lastEpoch = activityEpoch.element
        var elapsed = 0L
        var sinceActivity = 0L
        while (
            scope.isActive &&
            finalText.element == null &&
            _state.value is CallState.Listening &&
            elapsed < CallSession.LISTEN_WALL_MS
        ) {
            // 已有部分识别（≥2 字）→ 900ms 静默即切；否则用 emptyIdleMs
            val partial = lastPartial.element.trim()
            // Partials below the minimum code-point count fall back to emptyIdleMs, so a stray
            // character doesn't trigger the shorter commit wait.
            val idleLimit = if (partial.isNotEmpty() && partial.codePointCount(0, partial.length) >= CallSession.MIN_UTTERANCE_CODE_POINTS) {
                CallSession.LISTEN_COMMIT_IDLE_MS
            } else {
                emptyIdleMs
            }
            if (sinceActivity >= idleLimit) break
            delay(50L)
            elapsed += 50L
            // Each ASR callback bumps the epoch and resets the silence count. With a 900 ms limit,
            // 18 quiet 50 ms ticks end listening.
            if (activityEpoch.element != lastEpoch) {
                lastEpoch = activityEpoch.element
                sinceActivity = 0L
            } else {
                sinceActivity += 50L
            }
        }
    } finally {
        runCatching { asr.stop() }
        asrJob.cancel()
    }
}
