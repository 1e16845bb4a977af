/*
 * Builds a distillation request from recent chat turns and turns the model's reply into a short,
 * deduplicated list of facts. buildDistillUserMessage removes adult exchanges through
 * SpeakerDecision, keeps the last turns and labels each line as spoken by the kid or the
 * companion. distillSystemPrompt switches its instructions depending on whether any facts are
 * stored yet. parseIdeas cleans and dedupes each reply line through LongTermMemory, and mergeIdeas
 * folds the result into the stored facts under the same cap. shouldSkipDistill lets callers avoid
 * the request altogether.
 */
package me.rensalio.xiaotonghua.memory

import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.llm.ChatTurn
import me.rensalio.xiaotonghua.voiceprint.SpeakerDecision
import me.rensalio.xiaotonghua.voiceprint.SpeakerKind

/**
 * Builds the LLM request that distills a few durable ideas from recent kid ↔ xiaoan turns.
 */
object KidBrainDistiller {
    /**
     * Transcript window: only the last 16 turns that remain after adult filtering reach the model.
     */
    const val MAX_CONTEXT_TURNS: Int = 16
    /**
     * Applied in parseIdeas after deduplication, matching the 0–5 lines the prompt asks for.
     */
    const val MAX_IDEAS_PER_PASS: Int = 5

    /**
     * Precomputed variant used once stored facts already exist.
     */
    val DISTILL_SYSTEM_PROMPT: String = distillSystemPrompt(brainEmpty = false)

    fun distillSystemPrompt(brainEmpty: Boolean = false): String =
        """
你是「小安脑」蒸馏助手。根据孩子与小安的一小段对话，抽出适合长期记住的稳定成长想法。

只输出 0～5 行，每行一条短中文想法（尽量不超过 40 字），不要编号、不要引号、不要解释、不要空行。
若没有值得长期记住的稳定信息，只输出一行：NONE

${if (brainEmpty) {
            "首次见面（小安脑还是空的）：优先记住稳定基础信息——小名或喜欢怎么叫（称呼）、喜欢的事物/兴趣。\n" +
                    "若对话里没有这些，也可记其它稳定成长想法（长期兴趣、慢慢形成的偏好）。"
        } else {
            "只记稳定成长想法：小名或稳定称呼、长期兴趣、孩子喜欢的事物、慢慢形成的偏好。"
        }}
不要记：聊天原句或逐字摘抄、一次性心情或情绪、危险或成人话题、自伤/虐待/暴力细节、隐私（全名、地址、学校、电话、照片）、外链或账号。

不要编造对话里没有的内容。
""".trimIndent()

    /**
     * Returns "" whenever nothing usable remains, so callers can skip the call; a negative
     * maxTurns is clamped to 0, which also ends in "".
     */
    fun buildDistillUserMessage(turns: List<ChatTurn>, maxTurns: Int = MAX_CONTEXT_TURNS): String {
        if (turns.isEmpty()) return ""
        val filtered = SpeakerDecision.dropAdultExchanges(turns)
        if (filtered.isEmpty()) return ""
        val transcript = filtered
            .takeLast(maxTurns.coerceAtLeast(0))
            .joinToString("\n") { turn ->
                if (turn.role == ChatRole.User && turn.speaker == SpeakerKind.Adult) return@joinToString ""
                // Adult user turns that survive dropAdultExchanges become empty strings here, and
                // the lineSequence/isNotBlank pass below drops them; it also splits multi-line
                // turn text into separate lines.
                val label = when (turn.role) {
                    ChatRole.User -> "孩子"
                    ChatRole.Assistant -> "小安"
                }
                "$label：${turn.text.trim()}"
            }
            .lineSequence()
            .filter { it.isNotBlank() }
            .joinToString("\n")
        // For example, if every kept turn is an adult user turn, each one maps to "", so the
        // transcript is empty and "" is returned.
        if (transcript.isEmpty()) return ""
        return "请从下面这段对话抽出适合长期记住的短想法：\n\n$transcript"
    }

    /** Parse model output into fact bullets (empty when NONE or blank). */
    fun parseIdeas(raw: String): List<String> {
        if (raw.isBlank()) return emptyList()
        val trimmed = raw.trim()
        // Handles a reply that is only NONE; the filterNot below also drops a NONE line that
        // appears among real ideas.
        if (trimmed.equals("NONE", ignoreCase = true)) return emptyList()
        return trimmed
            .lineSequence()
            .map { stripListMarker(it) }
            .mapNotNull { LongTermMemory.sanitizeFact(it) }
            .filterNot { it.equals("NONE", ignoreCase = true) }
            .toList()
            .let { LongTermMemory.normalizeFacts(it) }
            .take(MAX_IDEAS_PER_PASS)
    }

    /**
     * Existing facts come first, so a duplicate keeps its old position, and new ideas are the ones
     * cut off once MAX_FACTS is reached.
     */
    fun mergeIdeas(existing: List<String>, newIdeas: List<String>): List<String> =
        LongTermMemory.normalizeFacts(existing + newIdeas)

    /**
     * Also true when, after adult exchanges are removed, no user turn has non-blank text, so
     * assistant-only history is skipped.
     */
    fun shouldSkipDistill(isStubLlm: Boolean, turns: List<ChatTurn>): Boolean {
        if (isStubLlm) return true
        return SpeakerDecision.dropAdultExchanges(turns).none {
            it.role == ChatRole.User && it.text.isNotBlank()
        }
    }

    /**
     * Strips at most one each of •, - and *, in that order, then a numbered prefix such as "1.",
     * "2)" or "3、"; "- 1. likes trains" becomes "likes trains".
     */
    private fun stripListMarker(line: String): String {
        var s = line.trim()
        s = s.removePrefix("•").trim()
        s = s.removePrefix("-").trim()
        s = s.removePrefix("*").trim()
        s = s.replace(Regex("^\\d+[.)、]\\s*"), "")
        return s.trim()
    }
}
