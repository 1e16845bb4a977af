package me.rensalio.xiaotonghua.parent

object CompanionVoices {
    val Warm = CompanionVoice(
        id = "warm",
        label = "暖暖",
        hint = "软软的大朋友",
        realtimeId = "longanqian",
        ttsId = "longanqin_v3",
    )
    val Sweet = CompanionVoice(
        id = "sweet",
        label = "甜甜",
        hint = "轻轻的、笑眯眯",
        realtimeId = "longanlingxi",
        ttsId = "longhuhu_v3",
    )
    val Bright = CompanionVoice(
        id = "bright",
        label = "亮亮",
        hint = "亮亮的、有精神",
        realtimeId = "longanxiaoxin",
        ttsId = "longanhuan_v3",
    )
    val Brother = CompanionVoice(
        id = "brother",
        label = "哥哥",
        hint = "阳光一点的男生",
        realtimeId = "longanlufeng",
        ttsId = "longanyang",
    )

    val ALL: List<CompanionVoice> = listOf(Warm, Sweet, Bright, Brother)

    /** The Warm preset is the default voice. */
    val DEFAULT: CompanionVoice = Warm

    /**
     * Map a stored value to the voice it names, or the warm default for the
     * unset value or the legacy "longanyang" value. Accepts a picker id, a
     * realtime id or a TTS id.
     */
    fun resolve(stored: String): CompanionVoice {
        val key = stored.trim()
        if (key.isEmpty() || key == LEGACY_TTS_DEFAULT) return DEFAULT
        return ALL.firstOrNull { it.id == key || it.realtimeId == key || it.ttsId == key } ?: DEFAULT
    }

    private const val LEGACY_TTS_DEFAULT = "longanyang"
}
