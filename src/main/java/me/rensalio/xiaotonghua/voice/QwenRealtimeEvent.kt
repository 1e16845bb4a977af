package me.rensalio.xiaotonghua.voice

/**
 * 归一后服务端事件语义。
 */
sealed class QwenRealtimeEvent {
    /** 会话就绪 */
    data object SessionReady : QwenRealtimeEvent()

    /** 检测到用户开始说话 */
    data object SpeechStarted : QwenRealtimeEvent()

    /** 对端开始生成本轮回复 */
    data object ResponseCreated : QwenRealtimeEvent()

    /**
     * 一轮回复生成完毕。`status` 默认为 completed。
     */
    data class ResponseDone(
        val status: String = "completed",
        val assistantTranscript: String = "",
    ) : QwenRealtimeEvent()

    /**
     * 服务端下发的一段 PCM 音频。
     */
    data class AudioDelta(val pcm: ByteArray) : QwenRealtimeEvent()

    /** 助手转写增量 */
    data class AssistantTranscript(val text: String, val isFinal: Boolean) : QwenRealtimeEvent()

    /** 用户语音转写 */
    data class UserTranscript(val text: String, val isFinal: Boolean) : QwenRealtimeEvent()

    /** 服务端业务错误 */
    data class Failed(
        val rawMessage: String,
        val errorType: String = "",
        val code: String = "",
    ) : QwenRealtimeEvent() {
        /** errorType 为 server_error（不区分大小写）时视为致命 */
        val isFatal: Boolean get() = errorType.equals("server_error", ignoreCase = true)
    }

    /** 不识别/暂时不关心的事件，丢弃但不报错 */
    data object Ignored : QwenRealtimeEvent()
}
