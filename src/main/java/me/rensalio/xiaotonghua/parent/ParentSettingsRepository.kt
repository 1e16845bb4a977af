/*
 * Keeps parent settings in a Preferences DataStore, except the API keys and parent PIN, which go
 * to SecureSecretsStore, and merges both into one ParentSettings flow. The flow re-emits whenever
 * either source changes and rolls usage over to today on each emission. Writers either save a
 * whole ParentSettings or patch only some keys for pairing, remote config, captions and usage. A
 * startup coroutine first migrates legacy plaintext secrets, then pairing keys, then loads the
 * English play journal. The journal is cached in memory and a state flow, while each change is
 * also written to storage in the background.
 */
package me.rensalio.xiaotonghua.parent

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import me.rensalio.xiaotonghua.english.EnglishPlay
import me.rensalio.xiaotonghua.english.EnglishPlayJournal
import me.rensalio.xiaotonghua.llm.ChatTurn

/**
 * Parent-controlled API keys, companion voice, and daily talk quota (per device).
 */
class ParentSettingsRepository(
    private val context: Context,
    private val secretsStore: SecureSecretsStore = SecureSecretsStore(context),
) {
    /**
     * SupervisorJob keeps one failed background write from cancelling the other jobs launched
     * here; Dispatchers.IO runs the DataStore work off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Starts as an empty journal and keeps it until loadEnglishJournal replaces it with the stored
     * one.
     */
    private val _englishJournal = MutableStateFlow(EnglishPlayJournal())
    val englishJournal: StateFlow<EnglishPlayJournal> = _englishJournal.asStateFlow()

    /**
     * Volatile because loadEnglishJournal writes it on an IO thread while currentEnglishJournal
     * and recordEnglishCall may read it on other threads.
     */
    @Volatile
    private var cachedEnglishJournal = EnglishPlayJournal()

    /** Usage counters are rolled over to [todayEpochDay] before being emitted. */
    val settings: Flow<ParentSettings> =
        combine(
            context.parentSettingsStore.data,
            secretsStore.snapshot,
        ) { prefs, secrets ->
            val hasExistingDevice = hasExistingDeviceData(prefs, secrets)
            // Each missing preference falls back to a default; for example, with no hour keys
            // stored the weekday window is 16 to 20 and the weekend window is 9 to 20, and
            // lastKnownBalanceMinutes is -1.
            val raw =
                ParentSettings(
                    deepseekApiKey = secrets.deepseekApiKey,
                    deepseekBaseUrl = prefs[KEY_BASE] ?: ParentSettings.DEFAULT_DEEPSEEK_BASE_URL,
                    deepseekModel = prefs[KEY_MODEL] ?: ParentSettings.DEFAULT_DEEPSEEK_MODEL,
                    bailianApiKey = secrets.bailianApiKey,
                    bailianBaseUrl = prefs[KEY_BAILIAN_BASE] ?: ParentSettings.DEFAULT_BAILIAN_BASE_URL,
                    bailianAsrModel = prefs[KEY_BAILIAN_ASR] ?: ParentSettings.DEFAULT_BAILIAN_ASR_MODEL,
                    bailianTtsModel = prefs[KEY_BAILIAN_TTS] ?: ParentSettings.DEFAULT_BAILIAN_TTS_MODEL,
                    companionName = CompanionName.sanitize(prefs[KEY_COMPANION_NAME] ?: "小安"),
                    companionVoiceId = CompanionVoices.resolve(prefs[KEY_BAILIAN_VOICE] ?: "").id,
                    bailianTtsVoice = CompanionVoices.resolve(prefs[KEY_BAILIAN_VOICE] ?: "").ttsId,
                    dailyLimitMinutes = prefs[KEY_LIMIT] ?: ParentSettings.DEFAULT_DAILY_LIMIT_MINUTES,
                    childModeEnabled = prefs[KEY_CHILD_MODE] ?: false,
                    englishPlayEnabled = prefs[KEY_ENGLISH_PLAY] ?: false,
                    showCallCaptions = prefs[KEY_SHOW_CALL_CAPTIONS] ?: true,
                    parentPin = secrets.parentPin.ifEmpty { ParentSettings.PLACEHOLDER_PIN },
                    usedSecondsToday = prefs[KEY_USED] ?: 0L,
                    usageDayEpoch = prefs[KEY_DAY] ?: 0L,
                    devicePaired =
                        resolveDevicePaired(
                            storedPaired = prefs[KEY_PAIRED].takeIf { prefs.contains(KEY_PAIRED) },
                            hasExistingDeviceData = hasExistingDevice,
                        ),
                    pairingCode = prefs[KEY_PAIRING_CODE] ?: "",
                    deviceId = prefs[KEY_DEVICE_ID] ?: "",
                    childName = PairingProtocol.sanitizeChildName(prefs[KEY_CHILD_NAME] ?: ""),
                    deviceToken = prefs[KEY_DEVICE_TOKEN] ?: "",
                    lastKnownBalanceMinutes = prefs[KEY_BALANCE_MIN] ?: -1L,
                    weekdayStartHour = prefs[KEY_WD_START] ?: 16,
                    weekdayEndHour = prefs[KEY_WD_END] ?: 20,
                    weekendStartHour = prefs[KEY_WE_START] ?: 9,
                    weekendEndHour = prefs[KEY_WE_END] ?: 20,
                )
            // The day is read inside the transform, so a date change only shows up at the next
            // emission from either source.
            raw.withRolledUsage(todayEpochDay())
        }

    /**
     * The order matters: secrets migrate first, so the secure snapshot that migratePairingIfNeeded
     * reads already holds a migrated legacy API key and counts it as existing device data.
     */
    init {
        scope.launch {
            migratePlaintextSecretsIfNeeded()
            migratePairingIfNeeded()
            loadEnglishJournal()
        }
    }

    /**
     * Secrets are written before the preferences; these are two separate stores, so a failure in
     * the edit can leave the new keys and PIN saved with the old preferences.
     */
    suspend fun save(update: ParentSettings) {
        secretsStore.setDeepseekApiKey(update.deepseekApiKey)
        secretsStore.setBailianApiKey(update.bailianApiKey)
        // Keeps only digits, cut to PIN_LENGTH, so an input such as "ab" becomes empty and is
        // stored as the placeholder PIN.
        val pin =
            update.parentPin
                .filter { it.isDigit() }
                .take(ParentSettings.PIN_LENGTH)
                .ifEmpty { ParentSettings.PLACEHOLDER_PIN }
        secretsStore.setParentPin(pin)

        // Text fields are trimmed, and a blank value is replaced by its default rather than stored
        // empty.
        context.parentSettingsStore.edit { p ->
            p.remove(LEGACY_KEY_API)
            // Removing the legacy plaintext keys here keeps a saved secret from surviving in the
            // preferences file.
            p.remove(LEGACY_KEY_PIN)
            p[KEY_BASE] = update.deepseekBaseUrl.trim().ifEmpty { ParentSettings.DEFAULT_DEEPSEEK_BASE_URL }
            p[KEY_MODEL] = update.deepseekModel.trim().ifEmpty { ParentSettings.DEFAULT_DEEPSEEK_MODEL }
            p[KEY_BAILIAN_BASE] =
                update.bailianBaseUrl.trim().ifEmpty { ParentSettings.DEFAULT_BAILIAN_BASE_URL }
            p[KEY_BAILIAN_ASR] =
                update.bailianAsrModel.trim().ifEmpty { ParentSettings.DEFAULT_BAILIAN_ASR_MODEL }
            p[KEY_BAILIAN_TTS] =
                update.bailianTtsModel.trim().ifEmpty { ParentSettings.DEFAULT_BAILIAN_TTS_MODEL }
            p[KEY_COMPANION_NAME] = CompanionName.sanitize(update.companionName)
            // The resolved companion id, not the TTS voice id, is stored under the voice key; the
            // flow resolves it again to derive both values.
            p[KEY_BAILIAN_VOICE] = CompanionVoices.resolve(update.companionVoiceId).id
            // Clamped to 1..120 minutes, so 0 is stored as 1 and 300 as 120.
            p[KEY_LIMIT] = update.dailyLimitMinutes.coerceIn(1, 120)
            p[KEY_CHILD_MODE] = update.childModeEnabled
            p[KEY_ENGLISH_PLAY] = update.englishPlayEnabled
            p[KEY_SHOW_CALL_CAPTIONS] = update.showCallCaptions
            p[KEY_USED] = update.usedSecondsToday
            p[KEY_DAY] = update.usageDayEpoch
            p[KEY_PAIRED] = update.devicePaired
            // A blank pairing code, device id or device token leaves the stored value untouched
            // instead of erasing it.
            if (update.pairingCode.isNotBlank()) p[KEY_PAIRING_CODE] = update.pairingCode
            if (update.deviceId.isNotBlank()) p[KEY_DEVICE_ID] = update.deviceId
            p[KEY_CHILD_NAME] = PairingProtocol.sanitizeChildName(update.childName)
            if (update.deviceToken.isNotBlank()) p[KEY_DEVICE_TOKEN] = update.deviceToken
            p[KEY_BALANCE_MIN] = update.lastKnownBalanceMinutes
            p[KEY_WD_START] = update.weekdayStartHour
            p[KEY_WD_END] = update.weekdayEndHour
            p[KEY_WE_START] = update.weekendStartHour
            p[KEY_WE_END] = update.weekendEndHour
        }
    }

    /**
     * Sets only the flag and leaves the pairing code, device id and child name unchanged.
     */
    suspend fun markPaired() {
        context.parentSettingsStore.edit { p ->
            p[KEY_PAIRED] = true
        }
    }

    /**
     * Overwrites the previous code, so only the returned code is stored after this call.
     */
    suspend fun rotatePairingCode(): String {
        val code = PairingCode.generate()
        context.parentSettingsStore.edit { p ->
            p[KEY_PAIRING_CODE] = code
        }
        return code
    }

    /**
     * Called with pairing results: the pairing flag is set, the name is sanitized, and the minutes
     * are clamped to the PairingProtocol bounds rather than 1..120.
     */
    suspend fun applyPairingOpen(
        childName: String,
        dailyMinutes: Int,
        deviceToken: String = "",
        balanceMinutes: Long = -1L,
    ) {
        context.parentSettingsStore.edit { p ->
            p[KEY_PAIRED] = true
            p[KEY_CHILD_NAME] = PairingProtocol.sanitizeChildName(childName)
            p[KEY_LIMIT] = dailyMinutes.coerceIn(PairingProtocol.MINUTES_MIN, PairingProtocol.MINUTES_MAX)
            // The defaults mean "not given": a blank token keeps the stored token, and a negative
            // balance such as the default -1 keeps the stored balance.
            if (deviceToken.isNotBlank()) p[KEY_DEVICE_TOKEN] = deviceToken
            if (balanceMinutes >= 0L) p[KEY_BALANCE_MIN] = balanceMinutes
        }
    }

    /**
     * A blank voice id or companion name keeps the current value, but the hours and the balance
     * are always overwritten, and the balance is written even when it is negative.
     */
    suspend fun applyRemoteConfig(
        dailyMinutes: Int,
        companionVoiceId: String,
        companionName: String,
        weekdayStart: Int,
        weekdayEnd: Int,
        weekendStart: Int,
        weekendEnd: Int,
        balanceMinutes: Long,
    ) {
        context.parentSettingsStore.edit { p ->
            p[KEY_LIMIT] = dailyMinutes.coerceIn(1, 120)
            if (companionVoiceId.isNotBlank()) {
                p[KEY_BAILIAN_VOICE] = CompanionVoices.resolve(companionVoiceId).id
            }
            if (companionName.isNotBlank()) {
                p[KEY_COMPANION_NAME] = CompanionName.sanitize(companionName)
            }
            p[KEY_WD_START] = weekdayStart
            p[KEY_WD_END] = weekdayEnd
            p[KEY_WE_START] = weekendStart
            p[KEY_WE_END] = weekendEnd
            p[KEY_BALANCE_MIN] = balanceMinutes
        }
    }

    suspend fun setShowCallCaptions(visible: Boolean) {
        context.parentSettingsStore.edit { p ->
            p[KEY_SHOW_CALL_CAPTIONS] = visible
        }
    }

    /**
     * Example: with day 19000 and 300 seconds stored, a call on day 19001 adding 60 stores 60
     * seconds for day 19001; a second call that day makes it 120.
     */
    suspend fun addUsedSeconds(seconds: Long) {
        context.parentSettingsStore.edit { p ->
            // Seconds stored for another day (or for none yet) are not today's, so they restart
            // from zero, and the day is stored with them.
            val today = todayEpochDay()
            val cur = if (p[KEY_DAY] == today) p[KEY_USED] ?: 0L else 0L
            // The read and increment happen inside one edit transaction, so concurrent calls do
            // not lose seconds.
            p[KEY_USED] = cur + seconds
            p[KEY_DAY] = today
        }
    }

    /**
     * Only the attempt is filtered, so saved "1234" matches attempts "1234" and "12-34"; a saved
     * value holding a non-digit never matches.
     */
    @Throws(IOException::class)
    fun verifyPin(
        saved: String,
        attempt: String,
    ): Boolean = saved == attempt.filter { it.isDigit() }

    /**
     * Returns the in-memory copy without reading storage, so it is the empty journal until the
     * startup load finishes.
     */
    fun currentEnglishJournal(): EnglishPlayJournal = cachedEnglishJournal

    /**
     * The cache and state flow update synchronously so callers see the new journal at once. The
     * call is then added to the stored journal asynchronously, so a call recorded before the
     * journal has loaded keeps the stored history.
     */
    fun recordEnglishCall(turns: List<ChatTurn>) {
        // The cache and the stored copy both use the same day, so a call made near midnight is
        // filed under one day in both.
        val today = todayEpochDay()
        val next = cachedEnglishJournal.recordCall(turns, today)
        cachedEnglishJournal = next
        _englishJournal.value = next
        scope.launch {
            context.parentSettingsStore.edit { p ->
                val stored = EnglishPlay.decodeJournal(p[KEY_ENGLISH_JOURNAL])
                p[KEY_ENGLISH_JOURNAL] = EnglishPlay.encodeJournal(stored.recordCall(turns, today))
            }
        }
    }

    /**
     * Clears the cache and the flow at once, then removes the stored journal in the background.
     */
    fun forgetEnglishPlay() {
        cachedEnglishJournal = EnglishPlayJournal()
        _englishJournal.value = EnglishPlayJournal()
        scope.launch {
            context.parentSettingsStore.edit { p ->
                p.remove(KEY_ENGLISH_JOURNAL)
            }
        }
    }

    /**
     * Replaces the cache with the journal stored at the moment of the read.
     */
    private suspend fun loadEnglishJournal() {
        val prefs = context.parentSettingsStore.data.first()
        val journal = EnglishPlay.decodeJournal(prefs[KEY_ENGLISH_JOURNAL])
        cachedEnglishJournal = journal
        _englishJournal.value = journal
    }

    /**
     * A legacy value is copied only into an empty secure slot, so a key or PIN already in the
     * secure store wins over the plaintext one.
     */
    private suspend fun migratePlaintextSecretsIfNeeded() {
        val prefs = context.parentSettingsStore.data.first()
        val legacyApi = prefs[LEGACY_KEY_API].orEmpty()
        val legacyPin = prefs[LEGACY_KEY_PIN].orEmpty()
        val secrets = secretsStore.readSnapshot()

        if (legacyApi.isNotBlank() && secrets.deepseekApiKey.isBlank()) {
            secretsStore.setDeepseekApiKey(legacyApi)
        }
        if (legacyPin.isNotBlank() && secrets.parentPin.isBlank()) {
            secretsStore.setParentPin(legacyPin)
        }

        // With neither legacy key present there is nothing to remove, so the edit and its disk
        // write are skipped.
        if (legacyApi.isBlank() && legacyPin.isBlank()) return

        context.parentSettingsStore.edit { p ->
            p.remove(LEGACY_KEY_API)
            p.remove(LEGACY_KEY_PIN)
        }
    }

    /**
     * Runs only when the pairing flag, pairing code or device id is missing; present values are
     * kept and only missing ones are generated.
     */
    private suspend fun migratePairingIfNeeded() {
        val prefs = context.parentSettingsStore.data.first()
        if (prefs.contains(KEY_PAIRED) &&
            !prefs[KEY_PAIRING_CODE].isNullOrBlank() &&
            !prefs[KEY_DEVICE_ID].isNullOrBlank()
        ) {
            return
        }
        val secrets = secretsStore.readSnapshot()
        // Uses the same rule as the settings flow, so the stored flag matches what the flow showed
        // before migration.
        val devicePaired =
            resolveDevicePaired(
                storedPaired = prefs[KEY_PAIRED].takeIf { prefs.contains(KEY_PAIRED) },
                hasExistingDeviceData = hasExistingDeviceData(prefs, secrets),
            )
        // A blank or absent code gets a new PairingCode, and a blank device id gets a random UUID
        // string.
        val pairingCode = prefs[KEY_PAIRING_CODE].orEmpty().ifBlank { PairingCode.generate() }
        val deviceId = prefs[KEY_DEVICE_ID].orEmpty().ifBlank { UUID.randomUUID().toString() }
        context.parentSettingsStore.edit { p ->
            p[KEY_PAIRED] = devicePaired
            p[KEY_PAIRING_CODE] = pairingCode
            p[KEY_DEVICE_ID] = deviceId
        }
    }

    /**
     * True when any usage, limit, companion-name or caption preference is stored or either API key
     * in the secure store is non-blank.
     */
    private fun hasExistingDeviceData(
        prefs: Preferences,
        secrets: SecretsSnapshot,
    ): Boolean =
        prefs.contains(KEY_USED) ||
            prefs.contains(KEY_DAY) ||
            prefs.contains(KEY_LIMIT) ||
            prefs.contains(KEY_COMPANION_NAME) ||
            prefs.contains(KEY_SHOW_CALL_CAPTIONS) ||
            secrets.deepseekApiKey.isNotBlank() ||
            secrets.bailianApiKey.isNotBlank()

    /**
     * The string names are the on-disk keys: renaming one makes stored values under the old name
     * unreadable.
     */
    companion object {
        // Plaintext key and PIN names, read only so they can be migrated and removed.
        private val LEGACY_KEY_API = stringPreferencesKey("deepseek_api_key")
        private val LEGACY_KEY_PIN = stringPreferencesKey("parent_pin")
        private val KEY_BASE = stringPreferencesKey("deepseek_base_url")
        private val KEY_MODEL = stringPreferencesKey("deepseek_model")
        private val KEY_BAILIAN_BASE = stringPreferencesKey("bailian_base_url")
        private val KEY_BAILIAN_ASR = stringPreferencesKey("bailian_asr_model")
        private val KEY_BAILIAN_TTS = stringPreferencesKey("bailian_tts_model")
        private val KEY_BAILIAN_VOICE = stringPreferencesKey("bailian_tts_voice")
        private val KEY_COMPANION_NAME = stringPreferencesKey("companion_name")
        private val KEY_LIMIT = intPreferencesKey("daily_limit_minutes")
        private val KEY_CHILD_MODE = booleanPreferencesKey("child_mode_enabled")
        private val KEY_ENGLISH_PLAY = booleanPreferencesKey("english_play_enabled")
        private val KEY_ENGLISH_JOURNAL = stringPreferencesKey("english_play_journal_json")
        private val KEY_SHOW_CALL_CAPTIONS = booleanPreferencesKey("show_call_captions")
        private val KEY_USED = longPreferencesKey("used_seconds_today")
        private val KEY_DAY = longPreferencesKey("usage_day_epoch")
        private val KEY_PAIRED = booleanPreferencesKey("device_paired")
        private val KEY_PAIRING_CODE = stringPreferencesKey("pairing_code")
        private val KEY_DEVICE_ID = stringPreferencesKey("device_id")
        private val KEY_CHILD_NAME = stringPreferencesKey("child_name")
        private val KEY_DEVICE_TOKEN = stringPreferencesKey("device_token")
        private val KEY_BALANCE_MIN = longPreferencesKey("last_balance_minutes")
        private val KEY_WD_START = intPreferencesKey("weekday_start_hour")
        private val KEY_WD_END = intPreferencesKey("weekday_end_hour")
        private val KEY_WE_START = intPreferencesKey("weekend_start_hour")
        private val KEY_WE_END = intPreferencesKey("weekend_end_hour")

        // Uses the device's current time zone, so changing the zone can move the day boundary that
        // usage rollover and the journal depend on.
        fun todayEpochDay(): Long = LocalDate.now(ZoneId.systemDefault()).toEpochDay()
    }
}
