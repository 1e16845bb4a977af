package me.rensalio.xiaotonghua.voice

/**
 * 端到端实时语音对话通道的抽象：模型直接听/出语音。
 *
 * 本接口只表达「连上、双工收发、停止」，不限定具体供应商协议。
 */
interface RealtimeDuplex {
    /**
     * 按 [config] 建立会话，事件经 [listener] 回送。
     */
    suspend fun connect(config: RealtimeSessionConfig, listener: RealtimeDuplexListener)

    /**
     * 请求一次助手回复。默认空操作。
     */
    fun requestAssistantTurn() {}

    /** 停止并关闭通道。 */
    fun stop()
}
