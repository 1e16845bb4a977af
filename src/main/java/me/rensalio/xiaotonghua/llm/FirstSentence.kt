package me.rensalio.xiaotonghua.llm

/**
 * Streamed-reply sentence detection.
 *
 * [boundaryEndIndex] returns the end offset (exclusive) of the first complete sentence in a
 * partial reply — as soon as a sentence-ending punctuation mark appears, OR as soon as the
 * running length reaches [maxCodePoints] (a hard fallback so a punctuation-less reply does not
 * wait for the whole stream). Returns null when neither has been reached yet,
 * meaning "keep buffering".
 */
object FirstSentence {

    /**
     * Counted in code points, not chars.
     */
    const val DEFAULT_MAX_CODE_POINTS = 20

    private val END_CHARS = setOf('。', '！', '？', '…', '.', '!', '?')

    /** Index after the first sentence-ending char, or after the [maxCodePoints]-th code point, or null. */
    fun boundaryEndIndex(text: String, maxCodePoints: Int = DEFAULT_MAX_CODE_POINTS): Int? {
        // A non-positive limit never yields a boundary.
        if (text.isEmpty() || maxCodePoints <= 0) return null
        var i = 0
        var cps = 0
        while (i < text.length) {
            val cp = Character.codePointAt(text, i)
            val size = Character.charCount(cp)
            // Sentence-ending punctuation is always a single BMP char, so a char check is safe.
            if (cp <= 0xFFFF && text[i] in END_CHARS) return i + size
            cps++
            i += size
            // A surrogate pair counts once, so the returned char index can exceed maxCodePoints.
            if (cps >= maxCodePoints) return i
        }
        return null
    }

    /**
     * The first complete sentence-or-clause of [text], plus the remainder, or null if [text] is
     * not yet speak-worthy (see [boundaryEndIndex]). The first part includes its trailing punctuation.
     */
    fun split(text: String, maxCodePoints: Int = DEFAULT_MAX_CODE_POINTS): Pair<String, String>? {
        val end = boundaryEndIndex(text, maxCodePoints) ?: return null
        val first = text.substring(0, end)
        // A whitespace-only prefix cut at the limit is not worth speaking, so keep buffering.
        if (first.isBlank()) return null
        return first to text.substring(end)
    }
}
