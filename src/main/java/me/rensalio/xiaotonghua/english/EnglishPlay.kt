package me.rensalio.xiaotonghua.english

import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.llm.ChatTurn
import me.rensalio.xiaotonghua.voiceprint.SpeakerKind
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure model for 英语小游戏：fixed 20-word vocabulary, rotating picks per call,
 * speech detection, prompt appendix, and JSON journal helpers.
 * LLM-free; caller passes day epochs.
 */
object EnglishPlay {

    /** Number of picks per call (one per category). */
    const val TARGETS_PER_CALL: Int = 3

    /** The 20-word vocabulary. */
    val VOCAB: List<EnglishTarget> = listOf(
        // 颜色 Color
        EnglishTarget("red", "red", "红色", EnglishKind.Color),
        EnglishTarget("blue", "blue", "蓝色", EnglishKind.Color),
        EnglishTarget("yellow", "yellow", "黄色", EnglishKind.Color),
        EnglishTarget("green", "green", "绿色", EnglishKind.Color),
        EnglishTarget("orange", "orange", "橙色", EnglishKind.Color),
        EnglishTarget("pink", "pink", "粉色", EnglishKind.Color),
        EnglishTarget("purple", "purple", "紫色", EnglishKind.Color),
        // 小动物 Animal
        EnglishTarget("cat", "cat", "小猫", EnglishKind.Animal),
        EnglishTarget("dog", "dog", "小狗", EnglishKind.Animal),
        EnglishTarget("bear", "bear", "小熊", EnglishKind.Animal),
        EnglishTarget("bird", "bird", "小鸟", EnglishKind.Animal),
        EnglishTarget("fish", "fish", "小鱼", EnglishKind.Animal),
        EnglishTarget("rabbit", "rabbit", "兔子", EnglishKind.Animal),
        EnglishTarget("duck", "duck", "小鸭子", EnglishKind.Animal),
        // 短句 Phrase
        EnglishTarget("i-want", "I want", "我想要", EnglishKind.Phrase),
        EnglishTarget("i-like", "I like", "我喜欢", EnglishKind.Phrase),
        EnglishTarget("hello", "hello", "你好", EnglishKind.Phrase),
        EnglishTarget("thank-you", "thank you", "谢谢", EnglishKind.Phrase),
        EnglishTarget("please", "please", "请", EnglishKind.Phrase),
        EnglishTarget("bye-bye", "bye-bye", "再见", EnglishKind.Phrase),
    )

    /**
     * These filters must stay declared after VOCAB, because object properties initialise in
     * declaration order. Each list must be non-empty, or the modulo in pickTargets divides by
     * zero.
     */
    private val colors: List<EnglishTarget> = VOCAB.filter { it.kind == EnglishKind.Color }
    private val animals: List<EnglishTarget> = VOCAB.filter { it.kind == EnglishKind.Animal }
    private val phrases: List<EnglishTarget> = VOCAB.filter { it.kind == EnglishKind.Phrase }

    /**
     * Returns the three picks for this call — one per category, chosen modularly
     * by `callOrdinal`.
     */
    fun pickTargets(callOrdinal: Int): List<EnglishTarget> {
        // Negative ordinals are clamped to 0 because Kotlin's % keeps the sign, and a negative
        // index would throw. Each category rotates on its own size. For example, ordinal 9 gives
        // colors[2] yellow, animals[2] bear and phrases[3] thank-you, since there are 7 colors, 7
        // animals and 6 phrases.
        val i = callOrdinal.coerceAtLeast(0)
        return listOf(
            colors[i % colors.size],
            animals[i % animals.size],
            phrases[i % phrases.size],
        )
    }

    // -------------------------------------------------------------------------
    // Speech detection
    // -------------------------------------------------------------------------

    private fun compileDetector(english: String): Regex {
        // Lowercase, then let hyphens and spaces be flexible.
        val escaped = english.lowercase()
            .replace("-", "[-\\s]?")
            .replace(" ", "\\s+")
        // Case-insensitive; not immediately preceded/followed by a latin letter.
        return Regex("(?i)(?<![a-z])$escaped(?![a-z])")
    }

    /** Detectors for every vocab entry, longest English text first. */
    private val detectOrder: List<Pair<EnglishTarget, Regex>> =
        VOCAB
            .sortedByDescending { it.english.length }
            .map { it to compileDetector(it.english) }

    /**
     * Returns vocab entries that appear in [userTexts], in [VOCAB] order.
     * Pure function — [userTexts] is the user's speech only.
     */
    fun detectSpoken(userTexts: List<String>): List<EnglishTarget> {
        if (userTexts.isEmpty()) return emptyList()
        // The set keeps a word spoken in several turns, or several times, as a single result.
        val found = LinkedHashSet<EnglishTarget>()
        for (raw in userTexts) {
            val text = raw.trim()
            // Whitespace-only turns are skipped before any regex runs.
            if (text.isEmpty()) continue
            // Every detector runs on every text, so one utterance can yield several targets.
            // Hyphens and spaces are loose: "bye-bye" also matches "byebye" and "bye bye", and
            // "thank you" matches any run of whitespace. The final order comes from VOCAB, not
            // from this loop.
            for ((target, regex) in detectOrder) {
                if (regex.containsMatchIn(text)) found.add(target)
            }
        }
        // Keep results in VOCAB order so callers see a stable list.
        return VOCAB.filter { it in found }
    }

    /**
     * Pure convenience over [detectSpoken]: extracts the child's user-turn text
     * from the turn list and detects spoken targets.
     */
    fun detectFromTurns(turns: List<ChatTurn>): List<EnglishTarget> {
        // Only turns with role User and speaker Child count, so assistant turns, including its own
        // English demonstrations, never register as spoken.
        val userTexts = turns
            .filter { it.role == ChatRole.User && it.speaker == SpeakerKind.Child }
            .map { it.text }
        return detectSpoken(userTexts)
    }

    // -------------------------------------------------------------------------
    // Ask counting
    // -------------------------------------------------------------------------

    private val askRegex: Regex = Regex("英语|英文|english", RegexOption.IGNORE_CASE)

    /** Number of [userTexts] that contain one of the keywords: 英语 / 英文 / english. */
    fun countAsks(userTexts: List<String>): Int =
        userTexts.count { askRegex.containsMatchIn(it) }

    /**
     * Pure convenience over [countAsks]: counts ask-hits directly from the turn
     * list (mirrors [detectFromTurns]'s child/user filter).
     */
    fun countAsksFromTurns(turns: List<ChatTurn>): Int {
        // A turn counts once however many keywords it holds, and only turns with role User and
        // speaker Child are considered.
        val userTexts = turns
            .filter { it.role == ChatRole.User && it.speaker == SpeakerKind.Child }
            .map { it.text }
        return countAsks(userTexts)
    }

    // -------------------------------------------------------------------------
    // Prompt appendix
    // -------------------------------------------------------------------------

    /**
     * Builds the `## 英语小游戏` addendum for the given [targets].
     * Returns `""` when the list is empty.
     * Otherwise returns `"\n## 英语小游戏\n..."` — caller appends after base persona.
     */
    fun formatPromptAppendix(targets: List<EnglishTarget>): String {
        // An empty string lets the caller append the result unconditionally.
        if (targets.isEmpty()) return ""
        // Each line reads like "- red（红色）", using full-width parentheses around the gloss.
        val list = targets.joinToString("\n") { "- ${it.english}（${it.gloss}）" }
        return buildString {
            // The leading newline keeps the heading off the last line of the base persona.
            append('\n')
            append("## 英语小游戏")
            append('\n')
            append("这通电话可以轻轻玩一下英语。你仍然主要说中文，像平时一样陪着玩。")
            append('\n')
            append('\n')
            append("今天只带这三个：")
            append('\n')
            append(list)
            append('\n')
            append('\n')
            append("把它们藏进一个很小的任务里。例如：小熊找不到红色蜡笔，你能用英语告诉它 red 吗？")
            append('\n')
            append("孩子跟着说了，就高兴地接住，继续玩。孩子没说时，你先轻轻用英语示范一遍，再鼓励他跟着说一声。不要纠正发音，不要打分，不要数他会了几个。")
            append('\n')
            append("孩子不想玩英语、或者说中文就好：马上回到中文陪玩，不要硬带。")
            append('\n')
            append("念到英文词时，用英语把那个词说清楚；旁边的中文仍用中文。")
            append('\n')
        }
    }

    // -------------------------------------------------------------------------
    // Journal codec
    // -------------------------------------------------------------------------

    /** Serialises [journal] to a compact JSON string. */
    fun encodeJournal(journal: EnglishPlayJournal): String {
        val root = JSONObject()
        // The short keys are the storage format and must match those read in decodeJournal.
        root.put("day", journal.dayEpoch)
        root.put("ord", journal.callOrdinal)
        root.put("asked", journal.todayAsked)

        val wordsArr = JSONArray()
        for (w in journal.todayWords) wordsArr.put(w)
        root.put("words", wordsArr)

        val countsArr = JSONArray()
        for (c in journal.todayCallWordCounts) countsArr.put(c)
        root.put("counts", countsArr)

        val daysArr = JSONArray()
        for (row in journal.recentDays) {
            // The keys "d", "a", "w" and "c" must match the ones read back in decodeJournal.
            daysArr.put(
                JSONObject()
                    .put("d", row.dayEpoch)
                    .put("a", row.asked)
                    .put("w", row.uniqueWords)
                    .put("c", row.calls),
            )
        }
        root.put("days", daysArr)
        return root.toString()
    }

    /**
     * Deserialises JSON into [EnglishPlayJournal].
     * Null / blank / malformed → returns an empty journal; never throws.
     */
    fun decodeJournal(raw: String?): EnglishPlayJournal {
        if (raw.isNullOrBlank()) return EnglishPlayJournal()
        return runCatching {
            // Malformed JSON throws here, and runCatching turns that into an empty journal.
            val root = JSONObject(raw)
            // Missing arrays decode as empty lists, so older or partial payloads still load.
            val todayWords = toStringList(root.optJSONArray("words"))
            val todayCallWordCounts = toIntList(root.optJSONArray("counts"))

            val days = mutableListOf<EnglishPlayDay>()
            val daysArr = root.optJSONArray("days")
            if (daysArr != null) {
                for (i in 0 until daysArr.length()) {
                    // Entries that are not objects are skipped. Missing fields inside an entry
                    // default to 0 through optLong and optInt.
                    val obj = daysArr.optJSONObject(i) ?: continue
                    days.add(
                        EnglishPlayDay(
                            dayEpoch = obj.optLong("d"),
                            asked = obj.optInt("a"),
                            uniqueWords = obj.optInt("w"),
                            calls = obj.optInt("c"),
                        )
                    )
                }
            }
            EnglishPlayJournal(
                dayEpoch = root.optLong("day"),
                callOrdinal = root.optInt("ord"),
                todayWords = todayWords,
                todayAsked = root.optInt("asked"),
                todayCallWordCounts = todayCallWordCounts,
                recentDays = days,
            )
        }.getOrDefault(EnglishPlayJournal())
    }

    /**
     * Maps [enabled] + [journal] + [today] to [EnglishPlayUi].
     * Rolls [journal] to [today] first; the 7-day ask count reflects
     * the post-roll state.
     */
    fun toUi(enabled: Boolean, journal: EnglishPlayJournal, today: Long): EnglishPlayUi {
        val rolled = journal.rolled(today)
        return EnglishPlayUi(
            enabled,
            rolled.todayWords,
            rolled.askedLast7Days(today),
        )
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private fun toStringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val result = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val v = arr.optString(i, "")
            // Entries are trimmed, and blank ones are dropped.
            if (v.trim().isNotEmpty()) result.add(v.trim())
        }
        return result
    }

    private fun toIntList(arr: JSONArray?): List<Int> {
        if (arr == null) return emptyList()
        // Non-numeric entries become 0 rather than being dropped, so the list keeps the source
        // array's length and positions.
        return (0 until arr.length()).map { arr.optInt(it, 0) }
    }
}
