package me.rensalio.xiaotonghua.voice

/**
 * 客户端兜底：阻断 AI 自己播出内容被 VAD 当成用户新一轮输入。
 *
 * 闸门规则：
 *  1. 发声期间 + 静音截止时间之前：屏蔽上行，除非 RMS 足够大。
 *  2. 打断只以本地实时 RMS 判定：用户开口明显大声时才放行。
 */
object EchoGate {
    /**
     * 用户 RMS 只有超过这个阈值才认为是“明确在接续说话”，允许打断。
     */
    const val BARGE_IN_RMS: Int = 1800

    /** 末次播放音频之后，仍视为“AI 刚说完”的时长 */
    const val POST_PLAYBACK_MS = 800L

    /**
     * 返回当前帧是否应被屏蔽为静音（不发给 VAD）。
     */
    fun muteUplink(
        playing: Boolean,
        nowMs: Long,
        muteUntilMs: Long,
        rms: Int,
    ): Boolean {
        // The tail ends once nowMs reaches muteUntilMs. Inside it, an RMS of 1799 is muted and
        // 1800 passes.
        val inSpeakOrTail = playing || nowMs < muteUntilMs
        if (!inSpeakOrTail) return false

        // 播放尾部/TTS 发声期间：以 RMS 把“明确接话”从回声残余中拆出来
        return rms < BARGE_IN_RMS
    }

    /**
     * 返回当前帧是否命中“真用户打断”（可取消本轮回复）。
     */
    fun treatAsBargeIn(
        playing: Boolean,
        nowMs: Long,
        muteUntilMs: Long,
        rms: Int,
    ): Boolean {
        // Outside playback and its tail, every frame counts as barge-in whatever its RMS.
        if (!playing && nowMs >= muteUntilMs) return true
        return rms >= BARGE_IN_RMS
    }
}
