/*
 * Fakes speech by suspending in 80 ms steps for a time based on text length. stop() sets a
 * volatile flag that is checked at each step, and openSpeak clears it, so speak works again after
 * a stop.
 */
package me.rensalio.xiaotonghua.voice

import kotlinx.coroutines.delay

/**
 * 开发期占位 TTS：不真正发声，
 * 用极短延时模拟"正在播报"，便于在没有 TTS 服务时走通全链路。
 */
class StubTtsClient : TtsClient {

    override val providerName: String = "TTS (stub)"
    override val isStub: Boolean = true

    @Volatile
    private var stopped = false

    override suspend fun openSpeak() {
        stopped = false
    }

    override suspend fun speak(text: String) {
        openSpeak()
        appendSpeak(text)
        closeSpeak()
    }

    override suspend fun appendSpeak(text: String) {
        if (text.isBlank() || stopped) return
        // 按文本长度粗估一个播放时长（80ms/字，夹在 400~2400ms 间），片刻后自然结束一轮
        val estimateMs = (text.length * 80L).coerceIn(400L, 2400L)
        var waited = 0L
        // For example, 3 characters give 240 ms, which is raised to 400, so the loop makes five 80
        // ms waits unless stopped first.
        while (!stopped && waited < estimateMs) {
            delay(80)
            waited += 80
        }
    }

    override fun stop() {
        stopped = true
    }
}
