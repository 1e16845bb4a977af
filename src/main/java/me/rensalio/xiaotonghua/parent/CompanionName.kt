package me.rensalio.xiaotonghua.parent

/**
 * Display-name rules for the companion: at most [MAX_CHARS] code points, only
 * letters, digits and the middle dots U+00B7 / U+2022. A name that looks like a
 * URL or path keeps only Han characters. A name with nothing left collapses to
 * [DEFAULT] rather than keeping a stripped fragment.
 */
object CompanionName {
    /** Bundled-default label. */
    const val DEFAULT: String = ""

    /** Maximum sanitised length, in Unicode code points. */
    const val MAX_CHARS: Int = 6

    fun sanitize(raw: String): String {
        val hanOnly = raw.contains("://") || raw.contains('.') || raw.contains('/')
        val keptBuilder = StringBuilder()
        var index = 0
        while (index < raw.length) {
            val cp = Character.codePointAt(raw, index)
            if (isAllowed(cp, hanOnly = hanOnly)) keptBuilder.appendCodePoint(cp)
            index += Character.charCount(cp)
        }
        val kept = keptBuilder.toString().trim()
        if (kept.isEmpty()) return DEFAULT
        return truncateCodePoints(kept, MAX_CHARS)
    }

    private fun isAllowed(cp: Int, hanOnly: Boolean): Boolean {
        val isHan = Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN
        if (hanOnly) return isHan
        return isHan || Character.isLetter(cp) || Character.isDigit(cp) ||
            cp == 0x00B7 || cp == 0x2022
    }

    private fun truncateCodePoints(text: String, max: Int): String {
        var count = 0
        var index = 0
        while (index < text.length) {
            val cp = Character.codePointAt(text, index)
            if (count == max) return text.substring(0, index)
            count += 1
            index += Character.charCount(cp)
        }
        return text
    }
}
