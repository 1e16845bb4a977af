package me.rensalio.xiaotonghua.parent

import java.io.File
import kotlinx.coroutines.flow.StateFlow
import me.rensalio.xiaotonghua.memory.KidBrainDistiller
import me.rensalio.xiaotonghua.memory.LongTermMemory

/**
 * The facts the companion remembers about the child, kept encrypted in [secrets]. Edits follow
 * [LongTermMemory]'s rules: sanitized, distinct, at most [LongTermMemory.MAX_FACTS].
 * [filesDir] is the app's private files folder.
 */
class LongTermMemoryRepository(
    private val secrets: SecureSecretsStore,
    filesDir: File,
) {
    val facts: StateFlow<List<String>> = secrets.memoryFacts

    fun currentFacts(): List<String> = facts.value

    /** False when the fact is blank, already known, or memory is full. */
    fun addFact(raw: String): Boolean {
        val fact = LongTermMemory.sanitizeFact(raw) ?: return false
        val current = currentFacts()
        if (fact in current || current.size >= LongTermMemory.MAX_FACTS) return false
        secrets.setMemoryFacts(current + fact)
        return true
    }

    /** False for an index outside the list or a blank fact. */
    fun updateFact(index: Int, raw: String): Boolean {
        val current = currentFacts()
        if (index !in current.indices) return false
        val fact = LongTermMemory.sanitizeFact(raw) ?: return false
        secrets.setMemoryFacts(current.toMutableList().also { it[index] = fact })
        return true
    }

    fun deleteFact(index: Int): Boolean {
        val current = currentFacts()
        if (index !in current.indices) return false
        secrets.setMemoryFacts(current.filterIndexed { i, _ -> i != index })
        return true
    }

    fun clearAll() = secrets.setMemoryFacts(emptyList())

    /** The parent's list from the server replaces what is here. */
    fun replaceAll(facts: List<String>) = secrets.setMemoryFacts(facts)

    /** Distilled ideas join the known facts; known ones come first when memory is full. */
    fun addIdeas(ideas: List<String>) = secrets.setMemoryFacts(KidBrainDistiller.mergeIdeas(currentFacts(), ideas))
}
