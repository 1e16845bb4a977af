/*
 * Defines the only error texts allowed on a child's screen, plus an exact-match allowlist. Callers
 * throw errors carrying one of these texts, and forDisplay passes those through unchanged while
 * replacing any other message with STUCK.
 */
package me.rensalio.xiaotonghua.llm

/** Child-facing error texts; only these exact messages are shown on screen. */
object KidFriendlyErrors {
    const val MISSING_KEY: String = "小安还没准备好。请爸爸妈妈从那扇门进去帮帮忙。"
    const val BAD_KEY: String = "小安这边接不上，请爸爸妈妈看一看。"
    const val RATE_LIMIT: String = "现在打电话的人有点多，稍等一会儿再试。"
    const val EMPTY_REPLY: String = "小安想了一下，可是没说出来。我们再试一次好不好？"
    const val LISTEN_UNCLEAR: String = "小安没听清，稍后再试一次好不好？"
    const val LISTEN_TIMEOUT: String = "小安没听清，你再说一次好不好？"
    const val MOUTH_FAILED: String = "小安想说话可是没说出来，稍后再试。"
    const val LINE_KNOT: String = "电话线好像打了个结，稍后再试一次好不好？"
    const val NETWORK_BROKEN: String = "电话线好像断了一下，稍后再试一次好不好？"
    const val NETWORK_SLOW: String = "网络有点慢或不稳，等一会儿再打给小安吧。"
    const val STUCK: String = "小安刚才卡住了，再试一次吧"
    const val EAR_NOT_CONNECTED: String = "小安的耳朵还没连上，稍后再试。"
    const val MOUTH_NOT_CONNECTED: String = "小安的嘴巴还没连上，稍后再试。"
    const val EAR_LINE_PROBLEM: String = "小安的耳朵连线出了点问题，稍后再试。"
    const val MOUTH_LINE_PROBLEM: String = "小安这边连线出了点问题，稍后再试。"
    const val MIC_PERMISSION: String = "小安用不了麦克风，请检查权限后再试。"

    /**
     * The status code is ignored, so every code maps to LINE_KNOT.
     */
    fun httpOther(code: Int): String = LINE_KNOT

    fun isSafeToShow(message: String?): Boolean {
        // Null and whitespace-only messages become empty and are rejected. Other messages are
        // trimmed before the exact match, so padding around a constant still passes.
        val m = message?.trim().orEmpty()
        if (m.isEmpty()) return false
        return when (m) {
            MISSING_KEY, BAD_KEY, RATE_LIMIT, EMPTY_REPLY, LINE_KNOT,
            NETWORK_BROKEN, NETWORK_SLOW, LISTEN_UNCLEAR, LISTEN_TIMEOUT,
            MOUTH_FAILED, STUCK,
            EAR_NOT_CONNECTED, MOUTH_NOT_CONNECTED,
            EAR_LINE_PROBLEM, MOUTH_LINE_PROBLEM,
            MIC_PERMISSION -> true
            else -> false
        }
    }

    fun forDisplay(error: Throwable): String {
        val m = error.message?.trim().orEmpty()
        // An error carrying an internal exception text yields STUCK, while one thrown with
        // RATE_LIMIT shows RATE_LIMIT.
        return if (isSafeToShow(m)) m else STUCK
    }
}
