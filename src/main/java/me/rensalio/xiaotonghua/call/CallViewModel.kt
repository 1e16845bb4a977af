/*
 * Drives the child's call screen: it gates and starts a voice call (a realtime duplex session or a
 * separate ASR/LLM/TTS pipeline), runs a text chat, and lets the child switch between the two
 * while both share one in-memory ConversationHistory. Two background loops poll pairing status and
 * remote device config, and write what they get through the settings repository, whose flow feeds
 * `settings`. Before a voice call, a lease is requested from the device API and kept in
 * openLeaseId/callStartedAt so that hangup or a mode switch can settle it. When a session ends,
 * onConversationEnding passes its turns to persistThenDistill, which flushes the transcript,
 * schedules memory distillation and records English progress.
 */
package me.rensalio.xiaotonghua.call

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import me.rensalio.xiaotonghua.XiaotonghuaApp
import me.rensalio.xiaotonghua.chat.TextChatSession
import me.rensalio.xiaotonghua.chat.TextChatState
import me.rensalio.xiaotonghua.chat.isInChat
import me.rensalio.xiaotonghua.conversation.ConversationHistory
import me.rensalio.xiaotonghua.english.EnglishPlay
import me.rensalio.xiaotonghua.english.EnglishPlayUi
import me.rensalio.xiaotonghua.english.EnglishTarget
import me.rensalio.xiaotonghua.llm.ChatTurn
import me.rensalio.xiaotonghua.memory.KidBrainDistiller
import me.rensalio.xiaotonghua.parent.DeviceApiException
import me.rensalio.xiaotonghua.parent.PairingCode
import me.rensalio.xiaotonghua.parent.PairingException
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.parent.ParentSettingsRepository
import me.rensalio.xiaotonghua.voice.TtsClient
import me.rensalio.xiaotonghua.voiceprint.SpeakerDecision
import me.rensalio.xiaotonghua.voiceprint.VoiceprintHub

class CallViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the Application to be XiaotonghuaApp; any other Application fails with
     * ClassCastException when the view model is constructed.
     */
    private val container = (application as XiaotonghuaApp).container
    private val repo = container.settingsRepository
    private val memoryRepo = container.memoryRepository
    private val transcriptRepository = container.transcriptRepository
    /** 进程内会话上下文（语音与文字共用），具体实现见 [ConversationHistory]。 */
    private val conversationHistory = ConversationHistory()
    val voiceprint: VoiceprintHub = container.voiceprintHub

    init {
        // 每完成一轮问答，按说话人判断是否写入 transcript。
        conversationHistory.onPairAppended = { user, assistant ->
            if (SpeakerDecision.shouldPersistToMemory(user.speaker)) {
                transcriptRepository.recordPair(user.text, assistant.text)
            }
        }
        viewModelScope.launch {
            // runCatching swallows a failed preload, so it cannot cancel or crash viewModelScope.
            runCatching { voiceprint.preload() }
        }
    }

    /**
     * Each job handle lets its start function detect a loop that is already running, so at most
     * one pairing loop and one config loop exist per view model.
     */
    private var pairingJob: Job? = null
    private var configJob: Job? = null
    /** The gate and lease request of a call being started, before its session exists. */
    private var startJob: Job? = null

    // 记住正在进行的 lease（用于退出时补结算）。
    private var openLeaseId: String? = null
    /**
     * elapsedRealtime milliseconds taken when a lease is granted; 0 means no start time, and
     * settleOpenLease then reports 0 seconds.
     */
    private var callStartedAt: Long = 0L

    /** 持久化"已配对"状态。 */
    fun markPaired() {
        viewModelScope.launch { repo.markPaired() }
    }

    /**
     * 配对等待：注册本机配对码后轮询 status；返回 opened 时应用配对结果并停止轮询。
     */
    fun startPairingWatch() {
        // Calling this while the loop is still active does nothing.
        if (pairingJob?.isActive == true) return
        pairingJob = viewModelScope.launch {
            val pairing = container.pairingClient
            while (isActive) {
                // settings.value is re-read on every pass, so a rotated pairing code or a newly
                // assigned device id is used on the next iteration.
                val s = settings.value
                if (s.devicePaired) return@launch // 已配对，停止轮询
                val code = s.pairingCode
                val deviceId = s.deviceId
                // Until the code has exactly PairingCode.LENGTH characters and a device id exists,
                // the loop only sleeps 1 s and checks again, with no network calls.
                if (code.length != PairingCode.LENGTH || deviceId.isBlank()) {
                    delay(1_000)
                    continue
                }
                try {
                    // register is repeated on every pass before status is polled.
                    pairing.register(code, deviceId)
                    val status = pairing.status(code, deviceId)
                    if (status.isOpened) {
                        repo.applyPairingOpen(
                            childName = status.childName,
                            dailyMinutes = status.dailyMinutes,
                            deviceToken = status.deviceToken,
                            balanceMinutes = status.balanceMinutes,
                        )
                        return@launch
                    }
                } catch (e: PairingException) {
                    // A Taken code is rotated in the repository, and the next pass picks up the
                    // new code from settings; every other pairing failure is simply retried.
                    if (e.kind == PairingException.Kind.Taken) repo.rotatePairingCode()
                } catch (_: Exception) {
                    // 其他异常：稍后重试
                }
                // 2 s wait after each attempt that failed or was not yet opened.
                delay(2_000)
            }
        }
    }

    fun stopPairingWatch() {
        // Cancelling takes effect at the loop's next suspension point, such as delay or a
        // suspending network call.
        pairingJob?.cancel()
        pairingJob = null
    }

    /**
     * 配置同步：定期从 controller 拉取设备配置（时长、音色、名字、时段、余额、记忆），
     * 应用到本机。
     */
    fun startConfigWatch() {
        if (configJob?.isActive == true) return
        configJob = viewModelScope.launch {
            while (isActive) {
                val token = settings.value.deviceToken
                // With no device token the loop keeps sleeping instead of exiting, so syncing
                // begins on its own once pairing stores a token.
                if (token.isNotBlank()) {
                    // Any failure while fetching or applying skips this round only; the next
                    // attempt comes after the 60 s delay.
                    runCatching {
                        val root = container.deviceApi.config(token)
                        val dailyMinutes =
                            root.optInt("dailyMinutes", settings.value.dailyLimitMinutes)
                        val voiceId = root.optString("companionVoiceId")
                        val companionName = root.optString("companionName")
                        // Each of the four time-window fields falls back to the fixed value shown
                        // when the key is absent.
                        val weekdayStart = root.optInt("weekdayStart", 16)
                        val weekdayEnd = root.optInt("weekdayEnd", 20)
                        val weekendStart = root.optInt("weekendStart", 9)
                        val weekendEnd = root.optInt("weekendEnd", 20)
                        // balanceMinutes 缺失时传 -1
                        val balance = root.optLong("balanceMinutes", -1L)
                        repo.applyRemoteConfig(
                            dailyMinutes, voiceId, companionName,
                            weekdayStart, weekdayEnd, weekendStart, weekendEnd, balance,
                        )
                        // Memory is replaced only when the key is present: an absent array leaves
                        // local facts untouched, while an empty array clears them; for example,
                        // ["a","b"] becomes replaceAll(listOf("a","b")).
                        root.optJSONArray("memoryFacts")?.let { arr ->
                            memoryRepo.replaceAll(List(arr.length()) { arr.optString(it) })
                        }
                    }
                }
                // One sync round per 60 s, whether or not the round succeeded.
                delay(60_000)
            }
        }
    }

    /**
     * Until the repository emits, .value is a default ParentSettings(); upstream collection stops
     * 5 s after the last subscriber leaves, so settings.value then holds the last collected value.
     */
    val settings: StateFlow<ParentSettings> = repo.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ParentSettings())

    /** 长期记忆条目（来自远程配置与对话提炼）。 */
    val memoryFacts: StateFlow<List<String>> = memoryRepo.facts

    /** 英语小游戏的界面状态。 */
    val englishPlay = combine(settings, repo.englishJournal) { s, j ->
        EnglishPlay.toUi(s.englishPlayEnabled, j, ParentSettingsRepository.todayEpochDay())
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), EnglishPlayUi())

    /** 本次会话固定的英语目标（会话开始时选定，同场不变）。 */
    private var sessionEnglishTargets: List<EnglishTarget> = emptyList()
    /**
     * Together with sessionEnglishTargets, this marks that targets were chosen; they are reused
     * across voice/text switches until persistThenDistill or clearKidBrain resets both.
     */
    private var englishSessionOpen = false

    /** 未结束的通话句柄，保证 [hangup] 能收口底层会话。 */
    private var session: KidCall? = null

    /**
     * Written both by the active call's state collector and directly by the gate and dismiss logic
     * in this class.
     */
    private val _callState = MutableStateFlow<CallState>(CallState.Idle)
    val callState: StateFlow<CallState> = _callState.asStateFlow()

    /** 进行中的文字对话句柄（null = 未处于文字对话）。 */
    private var textSession: TextChatSession? = null

    private val _textChatState = MutableStateFlow<TextChatState>(TextChatState.Idle)
    val textChatState: StateFlow<TextChatState> = _textChatState.asStateFlow()

    /** 会话结束时落盘 transcript 并安排记忆提炼。 */
    private val onConversationEnding: (List<ChatTurn>) -> Unit = { snapshot ->
        persistThenDistill(snapshot)
    }

    fun startCall() {
        // An unpaired device ignores the request.
        if (!settings.value.devicePaired) return
        // 防重复连接，也挡住 lease 还在申请中的第二次点击。
        if (_callState.value.isInCall || startJob?.isActive == true) return
        startJob = viewModelScope.launch { startCallAfterGate() }
    }

    /** 关闭余额不足/安静时段的闸门提示，回到 Idle。 */
    fun dismissCallGate() {
        if (_callState.value is CallState.EmptyCredits ||
            _callState.value is CallState.QuietHours
        ) _callState.value = CallState.Idle
    }

    /** 安静时段校验 + 申请 lease，放行后才建通话。 */
    private suspend fun startCallAfterGate() {
        // 同一会话：语音 ↔ 文字共用上下文。从文字切到语音时先收口文字（历史在 RAM 保留），
        // 再开语音会话并把同一份 [conversationHistory] 传进去。
        if (_textChatState.value.isInChat) {
            endTextKeepHistory()
        }

        val s = settings.value

        // Uses the device's default time zone; for example, a Saturday at 10:xx gives isWeekend =
        // true and hour = 10 for isQuietHours.
        val cal = Calendar.getInstance()
        val dow = cal.get(Calendar.DAY_OF_WEEK)
        val isWeekend = dow == Calendar.SATURDAY || dow == Calendar.SUNDAY
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        if (s.isQuietHours(hour, isWeekend)) { _callState.value = CallState.QuietHours; return }

        if (s.deviceToken.isBlank()) {
            // 无 token：跳过服务端闸门，直接开通话。
            beginVoiceSession(); return
        }
        // 服务端闸门：申请 lease。
        try {
            // On success, the lease id and start time are kept so settleOpenLease can later report
            // the duration.
            val r = container.deviceApi.lease(s.deviceToken)
            openLeaseId = r.leaseId
            callStartedAt = SystemClock.elapsedRealtime()
        } catch (e: DeviceApiException) {
            // Every mapped kind sets a gate state and returns without starting a call, except
            // Unavailable with a usable cached balance.
            _callState.value = when (e.kind) {
                DeviceApiException.Kind.Empty -> CallState.EmptyCredits
                DeviceApiException.Kind.DailyCap -> CallState.DailyLimitReached
                DeviceApiException.Kind.QuietHours -> CallState.QuietHours
                // Unavailable：controller 暂时不可达 → 按本地缓存余额决定是否放行。
                DeviceApiException.Kind.Unavailable ->
                    if (s.lastKnownBalanceMinutes == 0L) CallState.EmptyCredits
                    else { beginVoiceSession(); return }
            }
            return
        }
        // Reached only after a lease was granted.
        beginVoiceSession()
    }

    /** lease 放行（或跳过）后，真正建语音通话会话。 */
    private fun beginVoiceSession() {
        // Refills empty RAM history from the stored transcript before the session is built, so the
        // new session continues from it.
        restoreTranscriptIfRamEmpty()
        val s = settings.value
        val prompt = container.systemPrompt(
            memoryRepo.currentFacts(),
            s.childModeEnabled,
            s.displayName,
            englishTargetsForSession(s),
        )

        // A Bailian key selects the realtime duplex session; otherwise a pipeline session is built
        // from separate ASR, TTS and LLM clients. Both get the same history, usage callback, end
        // hook and speaker tagger.
        val call: KidCall = if (s.hasBailianKey) {
            RealtimeCallSession(
                duplex = container.realtimeDuplex(s),
                systemPrompt = prompt,
                model = ParentSettings.DEFAULT_BAILIAN_REALTIME_MODEL,
                voice = s.realtimeVoice,
                scope = viewModelScope,
                settings = { settings.value },
                history = conversationHistory,
                onUsageTick = { seconds ->
                    viewModelScope.launch { repo.addUsedSeconds(seconds) }
                },
                onBeforeHistoryClear = onConversationEnding,
                speakerTagger = voiceprint,
            )
        } else {
            CallSession(
                asr = container.asrClient(s),
                tts = container.ttsClient(s),
                llm = container.llmClient(s),
                systemPrompt = prompt,
                scope = viewModelScope,
                settings = { settings.value },
                history = conversationHistory,
                onUsageTick = { seconds ->
                    viewModelScope.launch { repo.addUsedSeconds(seconds) }
                },
                onBeforeHistoryClear = onConversationEnding,
                speakerTagger = voiceprint,
            )
        }
        session = call
        // From here on, the call's own state flow drives _callState.
        viewModelScope.launch {
            call.state.collect { _callState.value = it }
        }
        call.start()
    }

    fun hangup() {
        // Settling first measures the duration up to the moment the child hangs up; it does
        // nothing when no lease is open.
        settleOpenLease()
        session?.hangup(EndReason.ChildHangup)
        session = null
    }

    /**
     * 语音切到文字：通话中（或仍持有会话）时先收口语音，再进入文字对话。
     * 两种模式共享同一 [conversationHistory]，切换不丢上下文。
     */
    fun switchCallToText() {
        // session != null also covers a session that is still held while its state no longer
        // reports in-call; both branches end in startTextChat.
        if (_callState.value.isInCall || session != null) {
            endCallKeepHistory()
            startTextChat()
        } else {
            startTextChat()
        }
    }

    /** 进入文字对话页（跨语音会话复用 [conversationHistory]）。 */
    fun startTextChat() {
        if (!settings.value.devicePaired) return
        // A direct call here also closes an active voice call first, keeping the shared history.
        if (_callState.value.isInCall) endCallKeepHistory()
        // Checked after any call teardown, so a second start while chatting is ignored.
        if (_textChatState.value.isInChat) return  // 防重复

        restoreTranscriptIfRamEmpty()
        val s = settings.value
        // 有 key 才启用文字播报。
        val tts = if (s.hasBailianKey) container.ttsClient(s) else null
        val prompt = container.systemPrompt(
            memoryRepo.currentFacts(),
            s.childModeEnabled,
            s.displayName,
            englishTargetsForSession(s),
        )
        val chat = TextChatSession(
            llm = container.llmClient(s),
            tts = tts,
            systemPrompt = prompt,
            scope = viewModelScope,
            settings = { settings.value },
            history = conversationHistory,
            onUsageTick = { seconds -> viewModelScope.launch { repo.addUsedSeconds(seconds) } },
            speakRepliesDefault = true,
            onBeforeHistoryClear = onConversationEnding,
        )
        textSession = chat
        viewModelScope.launch {
            chat.state.collect { _textChatState.value = it }
        }
        chat.start()
    }

    /** 文字模式切回语音：收口文字会话（保留共享历史），再正常开通话。 */
    fun switchTextToCall() {
        if (_textChatState.value.isInChat || textSession != null) {
            endTextKeepHistory()
        }
        // startCall's pairing, quiet-hours and lease gates still apply, so a blocked start leaves
        // both modes idle.
        startCall()
    }

    fun sendText(message: String) {
        viewModelScope.launch {
            // When a token exists, each message is debited on the device API before it is sent.
            val token = settings.value.deviceToken
            if (token.isNotBlank()) {
                try {
                    container.deviceApi.debitText(token)
                } catch (e: DeviceApiException) {
                    when (e.kind) {
                        DeviceApiException.Kind.Empty ->
                            _textChatState.value = TextChatState.Failed("\u627e\u5927\u4eba\u7ed9\u5c0f\u5b89\u52a0\u5206\u949f")
                        DeviceApiException.Kind.DailyCap ->
                            _textChatState.value = TextChatState.DailyLimitReached
                        DeviceApiException.Kind.QuietHours ->
                            _textChatState.value = TextChatState.Failed("\u73b0\u5728\u8fd8\u4e0d\u80fd\u627e\u5c0f\u5b89")
                        // 控制器暂不可达：照常发送本条消息。
                        DeviceApiException.Kind.Unavailable -> {}
                    }
                    // Every kind except Unavailable drops the message; Unavailable falls through
                    // to the send below.
                    if (e.kind != DeviceApiException.Kind.Unavailable) {
                        return@launch
                    }
                }
            }
            // With no active text session, nothing is sent.
            textSession?.send(message)
        }
    }

    fun setTextTtsEnabled(enabled: Boolean) {
        textSession?.setTtsEnabled(enabled)
    }

    fun stopTextSpeaking() {
        textSession?.stopSpeaking()
    }

    fun endTextChat() {
        textSession?.end()
        textSession = null
        // State is set to Idle directly instead of waiting for the session's own state flow.
        _textChatState.value = TextChatState.Idle
    }

    fun dismissGate() {
        // 限额中断的对话：先落盘并提炼残留历史，再清空。
        if (!conversationHistory.isEmpty()) {
            persistThenDistill(conversationHistory.snapshot())
            conversationHistory.clear()
        }
        // Forwarded to whichever sessions exist; a null session is skipped.
        session?.dismissLimit()
        textSession?.dismissLimit()
        // Only the end-of-call states are reset; in-call states are left as they are.
        if (_callState.value is CallState.DailyLimitReached ||
            _callState.value is CallState.Failed ||
            _callState.value is CallState.Ended
        ) {
            _callState.value = CallState.Idle
        }
        if (_textChatState.value is TextChatState.DailyLimitReached ||
            _textChatState.value is TextChatState.Failed
        ) {
            _textChatState.value = TextChatState.Idle
        }
    }

    fun saveSettings(update: ParentSettings) {
        viewModelScope.launch { repo.save(update) }
    }

    /** 持久化通话字幕开关。 */
    fun setShowCallCaptions(visible: Boolean) {
        viewModelScope.launch { repo.setShowCallCaptions(visible) }
    }


    // --- 长期记忆编辑 ---

    /** 新增一条记忆；是否成功由仓库返回。 */
    fun addMemoryFact(raw: String): Boolean = memoryRepo.addFact(raw)

    /** 修改第 [index] 条记忆。 */
    fun updateMemoryFact(index: Int, raw: String): Boolean = memoryRepo.updateFact(index, raw)

    /**
     * Returns the repository's result unchanged.
     */
    fun deleteMemoryFact(index: Int): Boolean = memoryRepo.deleteFact(index)

    /** 清空长期记忆、对话记录与英语进度。 */
    fun clearKidBrain() {
        memoryRepo.clearAll()
        transcriptRepository.forget()
        conversationHistory.clear()
        repo.forgetEnglishPlay()
        // Resetting the English session makes the next session pick fresh targets from the
        // now-cleared journal.
        sessionEnglishTargets = emptyList()
        englishSessionOpen = false
    }

    /**
     * Builds from the settings passed in, not from settings.value.
     */
    fun ttsClientFor(settings: ParentSettings): TtsClient = container.ttsClient(settings)

    /** 把整场对话交给 LLM 提炼可复用的孩子记忆（fire-and-forget）。 */
    private fun scheduleKidBrainDistill(turns: List<ChatTurn>) {
        // An empty conversation launches no coroutine.
        if (turns.isEmpty()) return
        viewModelScope.launch {
            // runCatching keeps distillation errors inside this coroutine; each return@launch
            // below ends it early: no DeepSeek key, the skip rule, or an empty distill message.
            runCatching {
                val s = settings.value
                if (!s.hasDeepSeekKey) return@launch
                val client = container.llmClient(s)
                // stub 客户端等情况下跳过提炼。
                if (KidBrainDistiller.shouldSkipDistill(client.isStub, turns)) return@launch
                val user = KidBrainDistiller.buildDistillUserMessage(turns)
                if (user.isEmpty()) return@launch
                // With no stored facts, distillSystemPrompt(true) asks for the first-fill prompt
                // variant.
                val firstFill = memoryRepo.currentFacts().isEmpty()
                // The distill request is single-turn: the whole conversation is packed into the
                // user message, and the history is empty.
                val reply = client.reply(KidBrainDistiller.distillSystemPrompt(firstFill), emptyList(), user)
                val ideas = KidBrainDistiller.parseIdeas(reply)
                // Memory is changed only when parsing yields at least one idea.
                if (ideas.isNotEmpty()) memoryRepo.addIdeas(ideas)
            }
        }
    }

    /** 会话结束后：落盘 transcript，再提炼记忆，并记录英语进度。 */
    private fun persistThenDistill(snapshot: List<ChatTurn>) {
        // 丢掉成人参与的交换，只保留其余对话
        val pairs = SpeakerDecision.dropAdultExchanges(snapshot)
        // flush is called before the distill coroutine is launched, and both use the filtered
        // pairs.
        transcriptRepository.flush(pairs)
        scheduleKidBrainDistill(pairs)
        // English progress is recorded only when targets were opened for this session and English
        // play is still enabled when it ends.
        if (englishSessionOpen && settings.value.englishPlayEnabled) {
            repo.recordEnglishCall(pairs)
        }
        // Reset on every end so the next session picks new targets.
        sessionEnglishTargets = emptyList()
        englishSessionOpen = false
    }

    private fun englishTargetsForSession(s: ParentSettings): List<EnglishTarget> {
        if (!s.englishPlayEnabled) {
            sessionEnglishTargets = emptyList()
            englishSessionOpen = false
            return emptyList()
        }
        // Targets stay fixed while a session is open; for example, after a voice call opened
        // targets, switching to text puts the same targets in the text prompt. An empty pick is
        // never reused and is picked again next time.
        return if (englishSessionOpen && sessionEnglishTargets.isNotEmpty()) {
            sessionEnglishTargets
        } else {
            // The pick depends on the journal's callOrdinal.
            val t = EnglishPlay.pickTargets(repo.currentEnglishJournal().callOrdinal)
            sessionEnglishTargets = t
            englishSessionOpen = true
            t
        }
    }

    /** RAM 中历史为空时从 transcript 仓库恢复本次会话的记录。 */
    private fun restoreTranscriptIfRamEmpty() {
        // Non-empty RAM history, such as history carried across a mode switch, always wins over
        // the stored transcript.
        if (conversationHistory.isEmpty()) {
            conversationHistory.restore(transcriptRepository.loadForSession())
        }
    }

    /** 语音→文字时用：只收口语音会话，保留 RAM 里的 [conversationHistory]。 */
    private fun endCallKeepHistory() {
        settleOpenLease()
        session?.stopForModeSwitch()
        session = null
        // State is forced to Idle right away so the UI can move to text.
        _callState.value = CallState.Idle
    }

    /**
     * 把本次通话时长回报 controller，结算未关闭的 lease。
     */
    private fun settleOpenLease() {
        // Read-and-clear first, so a later settle (for example, hangup after a mode switch) finds
        // null, and each lease is settled at most once.
        val leaseId = openLeaseId ?: return
        val startedAt = callStartedAt
        openLeaseId = null
        callStartedAt = 0L
        val token = settings.value.deviceToken
        // With a blank token, the lease is dropped without reporting.
        if (token.isBlank()) return
        // Integer division truncates; for example, started at 1,000,000 ms and settled at
        // 1,125,400 ms gives 125 s.
        val durationSec = if (startedAt > 0) {
            (SystemClock.elapsedRealtime() - startedAt) / 1000
        } else 0L
        viewModelScope.launch {
            // Failures are ignored, with no retry.
            runCatching { container.deviceApi.settle(token, leaseId, durationSec, emptyList()) }
        }
    }

    /** 文字→语音时用：只收口文字会话，保留 RAM 里的 [conversationHistory]。 */
    private fun endTextKeepHistory() {
        textSession?.stopForModeSwitch()
        textSession = null
        _textChatState.value = TextChatState.Idle
    }

    override fun onCleared() {
        // 回收前收口进行中的会话；没有会话时把残留历史落盘并提炼。
        if (textSession != null) {
            textSession?.end()
            textSession = null
        } else if (session != null) {
            session?.hangup(EndReason.ParentStop)
            session = null
        } else if (!conversationHistory.isEmpty()) {
            persistThenDistill(conversationHistory.snapshot())
            conversationHistory.clear()
        }
        super.onCleared()
    }
}
