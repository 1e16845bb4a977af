/*
 * Waits a grace period, then listens for an interrupting phrase and stops TTS once a phrase is
 * accepted.
 */
package me.rensalio.xiaotonghua.call

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

private suspend fun CallSession.runBargeInAsr(bargeInText: Ref.ObjectRef<String?>) {
    // 短暂等待后再开 barge-in ASR。
    delay(CallSession.BARGE_IN_GRACE_MS)
    // 回调过滤：只看最终结果；已有插话则忽略；去空白后不足 2 字 → 忽略。
    speakerTagger.markUtteranceStart()
    // If ASR fails to start, the failure is swallowed and bargeInText stays null.
    runCatching {
        asr.start { text, isFinal ->
            if (!isFinal) return@start
            if (bargeInText.element != null) return@start
            val cleaned = text.trim()
            if (cleaned.codePointCount(0, cleaned.length) < CallSession.MIN_UTTERANCE_CODE_POINTS) return@start
            // The stored text is the trimmed form, not the raw transcript.
            bargeInText.element = cleaned
            tts.stop()  // 立刻掐断 TTS
        }
    }
}
