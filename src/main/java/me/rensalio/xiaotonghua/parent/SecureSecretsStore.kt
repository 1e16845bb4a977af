/*
 * Keeps API keys, the parent PIN, long-term memory facts, a conversation transcript, a parent
 * session and voiceprint JSON in one encrypted preferences file. Keys, PIN and memory facts are
 * also published as StateFlows, which each setter refreshes after writing. Transcript, session and
 * voiceprint values are only read on demand and have no flow.
 */
package me.rensalio.xiaotonghua.parent

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.rensalio.xiaotonghua.conversation.ConversationTranscript
import me.rensalio.xiaotonghua.memory.LongTermMemory
import org.json.JSONArray

class SecureSecretsStore(context: Context) {
    private val appContext = context.applicationContext
    private val masterKey = MasterKey.Builder(appContext)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Must be declared before the flow fields below, because their initializers read from prefs
     * and Kotlin runs initializers in declaration order.
     */
    private val prefs = EncryptedSharedPreferences.create(
        appContext,
        PREFS_NAME,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Runs after prefs exists but before the snapshot and memory flows are first loaded.
     */
    init {
        ConversationTranscript.retainOnStartup { }
    }

    private val _snapshot = MutableStateFlow(readSnapshot())
    val snapshot: StateFlow<SecretsSnapshot> = _snapshot.asStateFlow()

    private val _memoryFacts = MutableStateFlow(readMemoryFacts())
    val memoryFacts: StateFlow<List<String>> = _memoryFacts.asStateFlow()

    /**
     * Missing keys come back as empty strings, so callers can test for "not set" with isEmpty().
     */
    fun readSnapshot(): SecretsSnapshot {
        return SecretsSnapshot(
            prefs.getString(KEY_DEEPSEEK_API, "").orEmpty(),
            prefs.getString(KEY_BAILIAN_API, "").orEmpty(),
            prefs.getString(KEY_PIN, "").orEmpty()
        )
    }

    fun setDeepseekApiKey(value: String) {
        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // readSnapshot() call that follows already sees the new value.
        prefs.edit().putString(KEY_DEEPSEEK_API, value.trim()).apply()
        _snapshot.value = readSnapshot()
    }

    fun setBailianApiKey(value: String) {
        prefs.edit().putString(KEY_BAILIAN_API, value.trim()).apply()
        _snapshot.value = readSnapshot()
    }

    fun setParentPin(value: String) {
        // Keeps only digits, then at most PIN_LENGTH of them; with a length of 4, " 12-345" is
        // stored as "1234".
        val normalized = value.filter { it.isDigit() }.take(ParentSettings.PIN_LENGTH)
        prefs.edit().putString(KEY_PIN, normalized).apply()
        _snapshot.value = readSnapshot()
    }

    // ── Long-term memory (stored locally encrypted) ──

    fun readMemoryFacts(): List<String> {
        val raw = prefs.getString(KEY_MEMORY_FACTS, null) ?: return emptyList()
        // Malformed JSON yields an empty list instead of throwing, and the result is still
        // normalized like freshly set facts.
        val parsed = runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.optString(it, "") }
        }.getOrElse { emptyList() }
        return LongTermMemory.normalizeFacts(parsed)
    }

    /** Replaces the full list of memory facts (normalized before storing). */
    fun setMemoryFacts(facts: List<String>) {
        val normalized = LongTermMemory.normalizeFacts(facts)
        val editor = prefs.edit()
        // An empty list removes the key, so readMemoryFacts takes its null shortcut instead of
        // parsing "[]".
        if (normalized.isEmpty()) {
            editor.remove(KEY_MEMORY_FACTS)
        } else {
            val arr = JSONArray()
            normalized.forEach { arr.put(it) }
            editor.putString(KEY_MEMORY_FACTS, arr.toString())
        }
        editor.apply()
        // The flow gets the normalized list directly, matching what a later readMemoryFacts would
        // return.
        _memoryFacts.value = normalized
    }

    // ── Local conversation transcript (encrypted) ─────────
    fun readConversationTranscript(): String? =
        prefs.getString(KEY_CONVERSATION_TRANSCRIPT, null)

    fun setConversationTranscript(json: String) {
        // Blank input is ignored rather than clearing the stored transcript; clearing needs
        // clearConversationTranscript.
        if (json.isBlank()) return
        prefs.edit().putString(KEY_CONVERSATION_TRANSCRIPT, json).apply()
    }

    fun clearConversationTranscript() {
        prefs.edit().remove(KEY_CONVERSATION_TRANSCRIPT).apply()
    }

    // ── Parent sync session ──
    fun parentSessionToken(): String = prefs.getString(KEY_PARENT_TOKEN, "").orEmpty()
    /**
     * Like the token, returns an empty string when no session is stored.
     */
    fun parentSessionPhone(): String = prefs.getString(KEY_PARENT_PHONE, "").orEmpty()

    /**
     * Token and phone are written in one edit, so they are stored or replaced together.
     */
    fun setParentSession(token: String, phone: String) {
        prefs.edit()
            .putString(KEY_PARENT_TOKEN, token)
            .putString(KEY_PARENT_PHONE, phone)
            .apply()
    }

    fun clearParentSession() {
        prefs.edit().remove(KEY_PARENT_TOKEN).remove(KEY_PARENT_PHONE).apply()
    }

    // ── Voiceprint templates ──
    fun readVoiceprintJson(): String? = prefs.getString(KEY_VOICEPRINT, null)

    fun setVoiceprintJson(json: String) {
        // As with the transcript, blank JSON leaves any existing templates in place;
        // clearVoiceprint removes them.
        if (json.isBlank()) return
        prefs.edit().putString(KEY_VOICEPRINT, json).apply()
    }

    fun clearVoiceprint() {
        prefs.edit().remove(KEY_VOICEPRINT).apply()
    }

    companion object {
        private const val PREFS_NAME = "xiaotonghua_secure_secrets"
        private const val KEY_DEEPSEEK_API = "deepseek_api_key"
        private const val KEY_BAILIAN_API = "bailian_api_key"
        private const val KEY_PIN = "parent_pin"
        private const val KEY_MEMORY_FACTS = "long_term_memory_facts_json"
        private const val KEY_CONVERSATION_TRANSCRIPT = "conversation_transcript_json"
        private const val KEY_PARENT_TOKEN = "parent_session_token"
        private const val KEY_PARENT_PHONE = "parent_session_phone"
        private const val KEY_VOICEPRINT = "voiceprint_templates_json"
    }
}
