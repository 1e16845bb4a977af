package me.rensalio.xiaotonghua.parent

/**
 * Settings configured by the parent.
 */
data class ParentSettings(
    val deepseekApiKey: String = "",
    val deepseekBaseUrl: String = DEFAULT_DEEPSEEK_BASE_URL,
    val deepseekModel: String = DEFAULT_DEEPSEEK_MODEL,

    /** Bailian/DashScope key and models. */
    val bailianApiKey: String = "",
    val bailianBaseUrl: String = DEFAULT_BAILIAN_BASE_URL,
    val bailianAsrModel: String = DEFAULT_BAILIAN_ASR_MODEL,
    val bailianTtsModel: String = DEFAULT_BAILIAN_TTS_MODEL,
    val bailianTtsVoice: String = CompanionVoices.DEFAULT.ttsId,

    /** Name the companion uses for herself; sanitized via [displayName]. */
    val companionName: String = "小安",

    // Stable companion voice id (see [CompanionVoices]); resolves to each
    // engine's native voice id via [selectedVoice].
    val companionVoiceId: String = CompanionVoices.DEFAULT.id,

    val dailyLimitMinutes: Int = DEFAULT_DAILY_LIMIT_MINUTES,

    val childModeEnabled: Boolean = false,

    /** Whether English play mode is available. */
    val englishPlayEnabled: Boolean = false,

    /** Show the in-call caption overlay. Default ON. */
    val showCallCaptions: Boolean = true,

    /** Parent unlock PIN, [PIN_LENGTH] digits. Defaults to [PLACEHOLDER_PIN]. */
    val parentPin: String = PLACEHOLDER_PIN,

    /** Seconds spent today, counted against the daily limit. */
    val usedSecondsToday: Long = 0,
    val usageDayEpoch: Long = 0,

    /** Device pairing state and the identifiers obtained from pairing. */
    val devicePaired: Boolean = true,
    val pairingCode: String = "",
    val deviceId: String = "",
    val childName: String = "",
    val deviceToken: String = "",

    // Last known balance in minutes; defaults to -1.
    val lastKnownBalanceMinutes: Long = -1,

    // Allowed window [start, end) in hours (0–23), separately for weekdays and
    // weekends. Hours outside the window count as quiet hours.
    val weekdayStartHour: Int = 16,
    val weekdayEndHour: Int = 20,
    val weekendStartHour: Int = 9,
    val weekendEndHour: Int = 20,
) {
    /**
     * A key of only whitespace counts as no key.
     */
    val hasDeepSeekKey: Boolean get() = deepseekApiKey.isNotBlank()
    val hasBailianKey: Boolean get() = bailianApiKey.isNotBlank()

    /**
     * Minutes become seconds through 60L, so the product is a Long before usedSecondsToday is
     * subtracted. Use past the limit clamps to zero: a 20-minute limit with 1500 s used gives 1200
     * - 1500 = -300, reported as 0.
     */
    val remainingSecondsToday: Long
        get() = (dailyLimitMinutes * 60L - usedSecondsToday).coerceAtLeast(0)

    /**
     * True once the limit is reached exactly. It is always true when dailyLimitMinutes is 0 or
     * negative.
     */
    val isOverDailyLimit: Boolean get() = remainingSecondsToday <= 0

    /**
     * Daily quiet hours. Weekday and weekend each have their own allowed window;
     * [isWeekend] picks which one applies. Returns true when [hour] is before the
     * window's start or at/after its end.
     */
    fun isQuietHours(hour: Int, isWeekend: Boolean): Boolean {
        val start = if (isWeekend) weekendStartHour else weekdayStartHour
        val end = if (isWeekend) weekendEndHour else weekdayEndHour
        // The end hour is exclusive. With the weekday window 16–20, hour 19 is allowed and hour 20
        // is quiet. A window does not wrap past midnight, so when start is at or after end, every
        // hour counts as quiet.
        return hour < start || hour >= end
    }

    /** Display name with the parent's override applied, sanitized. */
    val displayName: String get() = CompanionName.sanitize(companionName)

    /** Resolved curated voice for [companionVoiceId]. */
    val selectedVoice: CompanionVoice get() = CompanionVoices.resolve(companionVoiceId)

    /** Realtime voice id of the [selectedVoice]. */
    val realtimeVoice: String get() = selectedVoice.realtimeId

    /** TTS voice id of the [selectedVoice]. */
    val ttsVoice: String get() = selectedVoice.ttsId

    companion object {
        /**
         * The default limit is 1200 seconds per day.
         */
        const val DEFAULT_DAILY_LIMIT_MINUTES = 20

        const val PLACEHOLDER_PIN = "1234"
        const val PIN_LENGTH = 4

        const val DEFAULT_DEEPSEEK_BASE_URL = "https://api.deepseek.com"
        const val DEFAULT_DEEPSEEK_MODEL = "deepseek-chat"

        const val DEFAULT_BAILIAN_BASE_URL = "https://dashscope.aliyuncs.com"
        const val DEFAULT_BAILIAN_ASR_MODEL = "fun-asr-realtime"
        const val DEFAULT_BAILIAN_TTS_MODEL = "cosyvoice-v3-flash"

        const val DEFAULT_BAILIAN_REALTIME_MODEL = "qwen-audio-3.0-realtime-flash"
        const val DEFAULT_BAILIAN_REALTIME_VOICE = "longanqian"

        const val DEFAULT_BAILIAN_TTS_VOICE = "longanqin_v3"
    }
}

/** Zero the usage counter when the calendar day rolls over. */
fun ParentSettings.withRolledUsage(todayEpochDay: Long): ParentSettings =
    if (usageDayEpoch == todayEpochDay) this
    else copy(usageDayEpoch = todayEpochDay, usedSecondsToday = 0)
