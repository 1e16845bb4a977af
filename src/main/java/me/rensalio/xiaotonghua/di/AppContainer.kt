/*
 * Builds the app's shared services from one context and holds them for its lifetime. A single
 * secrets store backs settings, memory, transcript and voiceprint storage. One PCM tap is shared
 * by the voiceprint hub, the Bailian recognizer and the Qwen duplex. Voice and chat clients are
 * built on each call from a settings snapshot: the real client when the matching key flag is set,
 * otherwise a stub. The system prompt starts from one of two raw prompts, then adds memory facts,
 * the companion name and an optional English appendix.
 */
package me.rensalio.xiaotonghua.di

import android.content.Context
import me.rensalio.xiaotonghua.BuildConfig
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.english.EnglishPlay
import me.rensalio.xiaotonghua.english.EnglishTarget
import me.rensalio.xiaotonghua.llm.DeepSeekHttpClient
import me.rensalio.xiaotonghua.llm.LlmClient
import me.rensalio.xiaotonghua.llm.StubDeepSeekClient
import me.rensalio.xiaotonghua.memory.LongTermMemory
import me.rensalio.xiaotonghua.parent.ConversationTranscriptRepository
import me.rensalio.xiaotonghua.parent.DeviceApi
import me.rensalio.xiaotonghua.parent.LongTermMemoryRepository
import me.rensalio.xiaotonghua.parent.PairingClient
import me.rensalio.xiaotonghua.parent.ParentApi
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.parent.ParentSettingsRepository
import me.rensalio.xiaotonghua.parent.SecureSecretsStore
import me.rensalio.xiaotonghua.voice.AsrClient
import me.rensalio.xiaotonghua.voice.BailianAsrClient
import me.rensalio.xiaotonghua.voice.BailianTtsClient
import me.rensalio.xiaotonghua.voice.QwenRealtimeDuplex
import me.rensalio.xiaotonghua.voice.RealtimeDuplex
import me.rensalio.xiaotonghua.voice.StubAsrClient
import me.rensalio.xiaotonghua.voice.StubTtsClient
import me.rensalio.xiaotonghua.voice.TtsClient
import me.rensalio.xiaotonghua.voiceprint.CallPcmTap
import me.rensalio.xiaotonghua.voiceprint.VoiceprintHub
import me.rensalio.xiaotonghua.voiceprint.VoiceprintRuntimeFactory
import me.rensalio.xiaotonghua.voiceprint.VoiceprintStore

class AppContainer(context: Context) {
    /**
     * Keeping the application context rather than the caller's keeps a short-lived context from
     * being retained by these long-lived services.
     */
    private val appContext = context.applicationContext

    /**
     * Kotlin runs property initializers from top to bottom, so this must come before the
     * repositories below that receive this same instance.
     */
    private val secretsStore = SecureSecretsStore(appContext)
    val settingsRepository = ParentSettingsRepository(appContext, secretsStore)
    /** One backend for all three clients; the xiaotonghua.api system property points a run elsewhere. */
    private val apiBaseUrl: String = System.getProperty("xiaotonghua.api") ?: BuildConfig.PAIRING_BASE_URL
    val pairingClient = PairingClient(apiBaseUrl)
    val parentApi = ParentApi(apiBaseUrl)
    val deviceApi = DeviceApi(apiBaseUrl)
    val memoryRepository = LongTermMemoryRepository(secretsStore, appContext.filesDir)
    val transcriptRepository = ConversationTranscriptRepository(secretsStore)
    /**
     * This one instance goes to the voiceprint hub, the Bailian recognizer and the realtime
     * duplex, so it must be declared before voiceprintHub.
     */
    val pcmTap = CallPcmTap()
    val voiceprintStore = VoiceprintStore(secretsStore)
    val voiceprintHub = VoiceprintHub(
        context = appContext,
        store = voiceprintStore,
        runtime = VoiceprintRuntimeFactory.create(appContext),
        tap = pcmTap,
    )

    /** 孩子模式 system prompt（raw 打包）。 */
    private val childModeSystemPrompt: String by lazy {
        // The prompt is read once, on first use, and `use` closes the reader even if the read
        // fails.
        appContext.resources.openRawResource(R.raw.xiaoan_system_prompt).bufferedReader().use { it.readText() }
    }

    /** 开放话题 system prompt（非孩子模式默认）。 */
    private val openTopicSystemPrompt: String by lazy {
        appContext.resources.openRawResource(R.raw.xiaoan_system_prompt_open).bufferedReader().use { it.readText() }
    }

    /**
     * When the facts argument is omitted, it is re-read from memoryRepository on every call, so
     * new facts show up without rebuilding the container.
     */
    fun systemPrompt(
        facts: List<String> = memoryRepository.currentFacts(),
        childModeEnabled: Boolean = false,
        companionName: String = "小安",
        englishTargets: List<EnglishTarget> = emptyList(),
    ): String {
        val base = if (childModeEnabled) childModeSystemPrompt else openTopicSystemPrompt
        val withMemory = LongTermMemory.buildSystemPrompt(base, facts, companionName)
        // With no targets, the memory prompt is returned as is. Otherwise trailing whitespace is
        // trimmed, the appendix is joined after one newline, and applyCompanionName runs over the
        // combined text.
        if (englishTargets.isEmpty()) return withMemory
        return LongTermMemory.applyCompanionName(
            withMemory.trimEnd() + "\n" + EnglishPlay.formatPromptAppendix(englishTargets),
            companionName,
        )
    }

    /** 有百炼 key 时用百炼识别，否则返回 Stub 实现。 */
    fun asrClient(settings: ParentSettings): AsrClient =
        if (settings.hasBailianKey) BailianAsrClient(appContext, { settings }, pcmTap) else StubAsrClient()

    /**
     * The lambda always returns the settings passed in here, so a later settings change needs a
     * new client.
     */
    fun ttsClient(settings: ParentSettings): TtsClient =
        if (settings.hasBailianKey) BailianTtsClient({ settings }) else StubTtsClient()

    /** Qwen 实时双工。 */
    fun realtimeDuplex(settings: ParentSettings): RealtimeDuplex =
        QwenRealtimeDuplex(appContext, { settings }, pcmTap)

    /**
     * This checks the DeepSeek key flag, not the Bailian flag used by the voice clients.
     */
    fun llmClient(settings: ParentSettings): LlmClient =
        if (settings.hasDeepSeekKey) DeepSeekHttpClient({ settings }) else StubDeepSeekClient()

    /**
     * Returns the same store instance the repositories use.
     */
    val secrets: SecureSecretsStore
        get() = secretsStore
}
