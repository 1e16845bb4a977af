/*
 * Turns child and adult voiceprint scores into a SpeakerKind and applies that label to memory and
 * chat history. Adult speech is kept out of memory, and adult user turns, together with the
 * assistant reply that directly follows them, are removed from history.
 */
package me.rensalio.xiaotonghua.voiceprint

import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.llm.ChatTurn

object SpeakerDecision {
    fun decide(childScore: Float?, adultScore: Float?): SpeakerKind {
        // Missing or NaN scores fall back to Child, not Unknown.
        if (childScore == null || adultScore == null || childScore.isNaN() || adultScore.isNaN()) {
            return SpeakerKind.Child
        }
        // Adult needs both an absolute floor and a lead of at least ADULT_MARGIN_OVER_CHILD over
        // the child score.
        if (adultScore >= SpeakerThresholds.ADULT_MIN &&
            adultScore >= childScore + SpeakerThresholds.ADULT_MARGIN_OVER_CHILD
        ) {
            return SpeakerKind.Adult
        }
        if (childScore >= SpeakerThresholds.CHILD_MIN && childScore > adultScore) {
            return SpeakerKind.Child
        }
        // 证据不足时判为未知
        return SpeakerKind.Unknown
    }

    /** 大人的话不落记忆池 */
    fun shouldPersistToMemory(kind: SpeakerKind): Boolean = kind != SpeakerKind.Adult

    /** 历史里只分大人和孩子，未知按孩子处理 */
    fun forHistory(kind: SpeakerKind): SpeakerKind = when (kind) {
        SpeakerKind.Adult -> SpeakerKind.Adult
        else -> SpeakerKind.Child
    }

    /** 剔出大人的话及紧随其后的助手回复 */
    fun dropAdultExchanges(turns: List<ChatTurn>): List<ChatTurn> {
        val out = ArrayList<ChatTurn>(turns.size)
        var dropNextAssistant = false
        for (t in turns) {
            when {
                // Only the assistant turn right after an adult turn is dropped. Consecutive adult
                // turns keep the flag set, and any other kept turn clears it.
                t.role == ChatRole.User && t.speaker == SpeakerKind.Adult -> dropNextAssistant = true
                t.role == ChatRole.Assistant && dropNextAssistant -> dropNextAssistant = false
                else -> {
                    dropNextAssistant = false
                    out.add(t)
                }
            }
        }
        return out
    }
}
