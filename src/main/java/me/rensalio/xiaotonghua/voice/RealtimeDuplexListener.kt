package me.rensalio.xiaotonghua.voice

/**
 * [RealtimeDuplex] 的异步事件回送。
 */
interface RealtimeDuplexListener {
    /** 连上，可对话。 */
    fun onReady()
    /** 用户语音转录；[isFinal] 为 true 表示最终文本，否则为增量。 */
    fun onUserTranscript(text: String, isFinal: Boolean)
    /** 助手转录；[isFinal] 为 true 表示最终文本，否则为增量。 */
    fun onAssistantTranscript(text: String, isFinal: Boolean)
    /** 检测到用户开口。 */
    fun onUserSpeechStarted()
    /** 服务端一轮助手回复已完成（response.done）。 */
    fun onResponseDone()
    /** 连接不可用/中途出错，原因可读。 */
    fun onFailed(message: String)
    /** 连接已关闭。 */
    fun onClosed()
}
