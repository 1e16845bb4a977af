package me.rensalio.xiaotonghua.voice

/**
 * TTS 抽象：把助手文本播出来。
 *
 *  - A. [speak]：一次性播一段；
 *  - B. [openSpeak]/[appendSpeak]/[closeSpeak]：**流式**播一轮。
 *
 * [stop] 用于打断：停止当前播放。
 * [isStub] 标识是否为开发期占位——占位实现**不真正发声**。
 */
interface TtsClient {
    /** 用于日志标识（如 "TTS (stub)"）。 */
    val providerName: String

    /** true = 开发期占位实现，不真正发声。 */
    val isStub: Boolean

    /**
     * 播放前预热。默认空操作。
     */
    suspend fun prepare() {}

    /**
     * 把 [text] 播出来；挂起到本段播放结束。
     */
    suspend fun speak(text: String)

    /**
     * 开启**一轮**流式播放；一轮内可多次 [appendSpeak]，最后一次 [closeSpeak]。默认空操作。
     */
    suspend fun openSpeak() {}

    /**
     * 一轮内追加一段文本。默认实现直接调用 [speak]。
     */
    suspend fun appendSpeak(text: String) = speak(text)

    /** 结束一轮流式发声。默认空操作（与 [openSpeak] 配对）。 */
    suspend fun closeSpeak() {}

    /** 中断当前播放。 */
    fun stop()
}
