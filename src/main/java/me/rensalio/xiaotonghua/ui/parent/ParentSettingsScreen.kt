/*
 * Shows the parent settings as one scrolling page on phones and tablets, or swaps the whole page
 * for the voiceprint flow when that is opened. Most edits change only a local draft copy of
 * ParentSettings through one edit function. They reach the caller when the save button passes the
 * draft to onSave. Memory facts bypass the draft: adding, deleting and clearing call their
 * callbacks at once. VoiceTest reads the current draft, so a parent can try an unsaved voice, and
 * it plays the sample through the app's TtsClient or through the device's own speech engine.
 * stopVoiceTest makes sure only one test plays at a time.
 */
package me.rensalio.xiaotonghua.ui.parent

import android.speech.tts.TextToSpeech
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.english.EnglishPlayUi
import me.rensalio.xiaotonghua.parent.CompanionVoices
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.form.FormFactor
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.layout.TabletScrollColumn
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.coralDeep
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.kuaiLe
import me.rensalio.xiaotonghua.ui.theme.leaf
import me.rensalio.xiaotonghua.voice.TtsClient
import me.rensalio.xiaotonghua.voiceprint.VoiceprintHub

/**
 * The parent settings behind the parent door, on the kid's device: keys, the companion's name
 * and voice, the daily limit, child mode, English play, memory, the PIN and the voiceprint.
 * Edits collect in a draft that [onSave] receives; memory edits apply at once.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ParentSettingsScreen(
    settings: ParentSettings,
    memoryFacts: List<String>,
    english: EnglishPlayUi,
    onSave: (ParentSettings) -> Unit,
    onAddMemoryFact: (String) -> Boolean,
    onUpdateMemoryFact: (Int, String) -> Boolean,
    onDeleteMemoryFact: (Int) -> Boolean,
    onClearMemory: () -> Unit,
    onBack: () -> Unit,
    ttsClientFactory: (ParentSettings) -> TtsClient,
    voiceprint: VoiceprintHub?,
) {
    // Keyed on settings, so a new settings object from the caller resets the draft and drops any
    // unsaved edits.
    var draft by remember(settings) { mutableStateOf(settings) }
    // Turned on by the save button and off by every edit. It is not keyed on settings, so it stays
    // on when the caller passes in the saved object.
    var saved by remember { mutableStateOf(false) }
    var voiceprintOpen by remember { mutableStateOf(false) }
    // The flow replaces the whole page. Returning before BackHandler means this page's back
    // handler is not registered while the flow is shown.
    if (voiceprint != null && voiceprintOpen) {
        // collectAsStateWithLifecycle collects the hub's snapshot only while the lifecycle is at
        // least started.
        val snapshot by voiceprint.snapshot.collectAsStateWithLifecycle()
        VoiceprintFlow(voiceprint, snapshot, onBack = { voiceprintOpen = false })
        return
    }
    BackHandler(onBack = onBack)
    // Every section writes through this: the draft becomes the new copy and the "saved" note goes
    // away.
    val edit: (ParentSettings) -> Unit = { draft = it; saved = false }
    val body: @Composable ColumnScope.() -> Unit = {
        SettingsSections(draft, edit, english, memoryFacts, onAddMemoryFact, onUpdateMemoryFact, onDeleteMemoryFact, onClearMemory, ttsClientFactory)
        if (voiceprint != null && voiceprint.uiEnabled) {
            // Collected only when the hub exists and uiEnabled is true, so a hub with the UI
            // switched off adds nothing to the page.
            val snapshot by voiceprint.snapshot.collectAsStateWithLifecycle()
            Spacer(Modifier.height(20.dp))
            // PhoneParentSettingsVoiceprint returns a composable that is called right away; its
            // click opens the flow on the next composition.
            PhoneParentSettingsVoiceprint(snapshot) { voiceprintOpen = true }()
        }
        Spacer(Modifier.height(24.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.save),
                color = leaf,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodySans,
                modifier = Modifier.penClick {
                    // Only the draft is saved here; memory facts were already applied through
                    // their own callbacks.
                    onSave(draft)
                    saved = true
                },
            )
            // Shown until the next edit. There is no timer that clears it.
            if (saved) Text("  " + stringResource(R.string.saved), color = inkSoft, fontSize = 13.sp, fontFamily = bodySans)
        }
        Spacer(Modifier.height(32.dp))
    }
    val header: @Composable ColumnScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.back_to_kid), color = inkSoft, fontSize = 14.sp, fontFamily = bodySans, modifier = Modifier.penClick(onBack))
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.parent_settings_title), color = ink, fontSize = 26.sp, fontFamily = kuaiLe)
        Text(stringResource(R.string.parent_settings_intro), color = inkSoft, fontSize = 13.sp, fontFamily = bodySans)
        Spacer(Modifier.height(16.dp))
    }
    // Tablets get the word and fact flow rows above the shared body; phones show the header and
    // body in one plain column.
    if (FormFactor.isTablet()) {
        TabletScrollColumn(Modifier.padding(horizontal = 48.dp), horizontalAlignment = Alignment.Start, header = header) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TabletParentSettingsWords(english.todayWords)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The Boolean result of the delete is ignored here.
                TabletParentSettingsFacts(memoryFacts) { onDeleteMemoryFact(it) }
            }
            body()
        }
    } else {
        PhoneColumn(horizontalAlignment = Alignment.Start) {
            header()
            body()
        }
    }
}

@Composable
private fun ColumnScope.SettingsSections(
    draft: ParentSettings,
    edit: (ParentSettings) -> Unit,
    english: EnglishPlayUi,
    memoryFacts: List<String>,
    onAddMemoryFact: (String) -> Boolean,
    onUpdateMemoryFact: (Int, String) -> Boolean,
    onDeleteMemoryFact: (Int) -> Boolean,
    onClearMemory: () -> Unit,
    ttsClientFactory: (ParentSettings) -> TtsClient,
) {
    // Read once per composition and passed to each field to choose its size.
    val tablet = FormFactor.isTablet()
    SectionTitle(stringResource(R.string.deepseek_key), stringResource(R.string.deepseek_key_help))
    // Each field writes a copy of the draft with just that one property changed, so edits to
    // different fields never overwrite each other.
    QuietField(draft.deepseekApiKey, { edit(draft.copy(deepseekApiKey = it)) }, stringResource(R.string.deepseek_key), tablet)
    SectionTitle(stringResource(R.string.bailian_key), stringResource(R.string.bailian_key_help))
    QuietField(draft.bailianApiKey, { edit(draft.copy(bailianApiKey = it)) }, stringResource(R.string.bailian_key), tablet)

    SectionTitle(stringResource(R.string.companion_name_title), null)
    QuietField(draft.companionName, { edit(draft.copy(companionName = it)) }, stringResource(R.string.companion_name_hint), tablet)

    SectionTitle(stringResource(R.string.companion_voice_title), null)
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // A voice is highlighted by id equality; if the draft holds an id that is not in ALL, none
        // is highlighted.
        CompanionVoices.ALL.forEach { voice ->
            Text(
                voice.label,
                color = if (voice.id == draft.companionVoiceId) leaf else inkSoft,
                fontSize = 15.sp,
                fontFamily = bodySans,
                modifier = Modifier.penClick { edit(draft.copy(companionVoiceId = voice.id)) },
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    // Gets the live draft, so keys and voice that have not been saved yet are what the test uses.
    VoiceTest(draft, ttsClientFactory)

    SectionTitle(stringResource(R.string.daily_limit_title), stringResource(R.string.daily_limit_hint))
    // Worked steps: 10 minus gives 5, 5 minus stays 5, 115 plus gives 120, and 118 plus gives 123,
    // clamped to 120.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Steps of five, within the 1–120 the repository stores.
        Text(stringResource(R.string.daily_limit_minus), color = coralDeep, fontSize = 22.sp, fontFamily = bodySans,
            modifier = Modifier.penClick { edit(draft.copy(dailyLimitMinutes = (draft.dailyLimitMinutes - 5).coerceAtLeast(5))) })
        Text(stringResource(R.string.daily_limit_minutes, draft.dailyLimitMinutes), color = ink, fontSize = 18.sp, fontFamily = bodySans)
        Text(stringResource(R.string.daily_limit_plus), color = coralDeep, fontSize = 22.sp, fontFamily = bodySans,
            modifier = Modifier.penClick { edit(draft.copy(dailyLimitMinutes = (draft.dailyLimitMinutes + 5).coerceAtMost(120))) })
    }

    SectionTitle(stringResource(R.string.child_mode_title), stringResource(R.string.child_mode_body))
    Row(verticalAlignment = Alignment.CenterVertically) {
        ChildModeSwitch(checked = draft.childModeEnabled, onCheckedChange = { edit(draft.copy(childModeEnabled = it)) })
        Text(
            "  " + stringResource(if (draft.childModeEnabled) R.string.child_mode_on else R.string.child_mode_off),
            color = inkSoft, fontSize = 13.sp, fontFamily = bodySans,
        )
    }

    Spacer(Modifier.height(20.dp))
    // The English switch edits only the draft and takes effect on save; the word lists come
    // straight from english.
    EnglishPlaySection(draft.englishPlayEnabled, english.todayWords, english.asked7d) { edit(draft.copy(englishPlayEnabled = it)) }

    Spacer(Modifier.height(20.dp))
    // Remembered inside the sections and cleared only when onAddMemoryFact returns true, so a fact
    // that is turned down stays in the field to be edited.
    var newFact by remember { mutableStateOf("") }
    // The returned composable is invoked at once. Memory changes go straight to the callbacks and
    // never pass through draft or Save.
    PhoneParentSettingsFactsColumn(
        memoryFacts = memoryFacts,
        newFact = newFact,
        onNewFact = { newFact = it },
        onAddFact = { if (onAddMemoryFact(newFact)) newFact = "" },
        onDeleteFact = { onDeleteMemoryFact(it) },
        onClear = onClearMemory,
    )()

    Spacer(Modifier.height(20.dp))
    // Toggles whether the PIN field is shown; hiding it does not undo a PIN already entered into
    // the draft.
    var lockNote by remember { mutableStateOf(false) }
    PhoneParentSettingsLockNote(lockNote) { lockNote = !lockNote }
    if (lockNote) {
        Spacer(Modifier.height(8.dp))
        // Non-digits are dropped and the rest is cut to PIN_LENGTH; if that were 4, typing
        // "12a345" would store "1234".
        QuietField(draft.parentPin, { edit(draft.copy(parentPin = it.filter(Char::isDigit).take(ParentSettings.PIN_LENGTH))) },
            stringResource(R.string.new_pin), tablet)
    }
}

@Composable
private fun SectionTitle(title: String, help: String?) {
    // Each section begins with 20dp above its title and 8dp below it.
    Spacer(Modifier.height(20.dp))
    Text(title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodySans)
    if (help != null) Text(help, color = inkSoft, fontSize = 12.sp, fontFamily = bodySans)
    Spacer(Modifier.height(8.dp))
}

/**
 * Plays a sample line in the chosen voice. Without a Bailian key the app's TTS is only a stand-in,
 * so the device's own speech engine reads the sample instead.
 */
@Composable
private fun VoiceTest(draft: ParentSettings, ttsClientFactory: (ParentSettings) -> TtsClient) {
    // The context is needed to build the device's TextToSpeech engine.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both handles are kept as state objects, so stopVoiceTest can cancel and clear them from
    // outside the click lambda.
    val voiceJob = remember { mutableStateOf<Job?>(null) }
    val activeTts = remember { mutableStateOf<TextToSpeech?>(null) }
    var status by remember { mutableStateOf<Int?>(null) }
    // Keyed on Unit, so it is set up once while VoiceTest stays in composition; its disposal
    // handling comes from VoiceTestDisposable with the same two handles.
    DisposableEffect(Unit) { VoiceTestDisposable(voiceJob, activeTts) }
    // The fixed name in the sample line is replaced by draft.displayName, and the line is rebuilt
    // on every composition.
    val sample = stringResource(R.string.incall_quote).replace("小安", draft.displayName)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.test_voice),
            color = coralDeep,
            fontSize = 14.sp,
            fontFamily = bodySans,
            modifier = Modifier.penClick {
                // The previous test is stopped first, so two samples never play over each other.
                stopVoiceTest(voiceJob, activeTts)
                val client = ttsClientFactory(draft)
                status = R.string.test_voice_playing
                // isStub chooses the device engine. Speaking waits for the init callback, because
                // the engine can only speak after it reports SUCCESS.
                if (client.isStub) {
                    activeTts.value = TextToSpeech(context) { result ->
                        status = if (result == TextToSpeech.SUCCESS) R.string.test_voice_stub_hint else R.string.test_voice_failed
                        if (result == TextToSpeech.SUCCESS) {
                            // Reads the handle when the callback runs; if a stop already cleared
                            // it, the value is null and nothing is spoken.
                            activeTts.value?.speak(sample, TextToSpeech.QUEUE_FLUSH, null, "voice-test")
                        }
                    }
                } else {
                    voiceJob.value = scope.launch {
                        // status is set only when speak returns or fails, so "playing" stays shown
                        // while the sample plays.
                        status = try {
                            client.speak(sample)
                            R.string.test_voice_done
                        } catch (e: CancellationException) {
                            // Rethrown so that cancelling through stopVoiceTest ends the coroutine
                            // without marking the test as failed.
                            throw e
                        } catch (_: Throwable) {
                            R.string.test_voice_failed
                        }
                    }
                }
            },
        )
        status?.let { Text("  " + stringResource(it), color = inkSoft, fontSize = 12.sp, fontFamily = bodySans) }
    }
}

/** Stops a running voice test: the app's TTS job and the device's speech engine alike. */
internal fun stopVoiceTest(
    voiceJob: MutableState<Job?>,
    activeTts: MutableState<TextToSpeech?>,
) {
    // Cancels the job, then clears its handle, so an old job is never cancelled twice.
    voiceJob.value?.cancel()
    voiceJob.value = null
    activeTts.value?.let {
        // stop() cuts off any speech in progress before shutdown() releases the engine; the handle
        // is cleared afterwards, so a later call skips it.
        it.stop()
        it.shutdown()
    }
    activeTts.value = null
}
