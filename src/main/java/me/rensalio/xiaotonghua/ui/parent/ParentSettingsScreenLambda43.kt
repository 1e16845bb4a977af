package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.Composer
import me.rensalio.xiaotonghua.voiceprint.VoiceprintSnapshot

/**
 * Carries the full set of values and callbacks for one composable section. Values such as
 * engineIndex, voiceTestStatus and voice are fixed when the instance is made, so any change needs
 * a new instance. The six $changed masks are forwarded in order from $changed to $changed5.
 * Reordering them would pair change bits with the wrong parameters.
 */
internal class ParentSettingsScreenLambda43(
    private val allMastered: Boolean,
    private val wrongOnly: Boolean,
    private val voiceCaptureHint: String,
    private val offlineHint: String,
    private val enVocabSize: Int,
    private val aiImeEnabled: Boolean,
    private val enVoiceEnabled: Boolean,
    private val mainEngineOptions: List<EnEngineUi>,
    private val engineIndex: Int,
    private val visualHint: String,
    private val languageHint: String,
    private val languageChoices: List<VoiceLangOption>,
    private val aiCognitiveHint: String,
    private val voiceTestBusy: Boolean,
    private val voiceTestStatus: VoiceTestStatus,
    private val onMasteredChange: (Boolean) -> Unit,
    private val onWrongOnlyChange: (Boolean) -> Unit,
    private val onAiImeChange: (Boolean) -> Unit,
    private val onEnVoiceClick: (Boolean) -> Unit,
    private val onEngineClick: (String) -> Unit,
    private val onVisualChange: (Boolean) -> Unit,
    private val onInputLangChange: (String) -> Unit,
    private val onWrongOnlyHint: () -> Unit,
    private val onVoiceTestTextChange: (String) -> Unit,
    private val onVoiceTestStart: () -> Unit,
    private val onVoiceTestStop: () -> Unit,
    private val onAiCognitiveChange: (Boolean) -> Unit,
    private val onOfflineCacheClick: () -> Unit,
    private val onEnCognitiveChange: (Boolean) -> Unit,
    private val onAiImeClick: () -> Unit,
    private val onVisualClick: () -> Unit,
    private val onInputLangClick: () -> Unit,
    private val voiceprintEnabled: Boolean,
    private val voice: VoiceprintSnapshot,
    private val onVoiceReEnroll: () -> Unit,
    private val `$changed`: Int,
    private val `$changed1`: Int,
    private val `$changed2`: Int,
    private val `$changed3`: Int,
    private val `$changed4`: Int,
    private val `$changed5`: Int
) : Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // Every argument is named except p1 and p2, which come last as the composer and its change
    // flags. A new parameter has to be added both to the constructor and here, or the call no
    // longer matches.
    parentSettingsLambda43(allMastered = allMastered, wrongOnly = wrongOnly, voiceCaptureHint =
        voiceCaptureHint, offlineHint = offlineHint, enVocabSize = enVocabSize, aiImeEnabled =
        aiImeEnabled, enVoiceEnabled = enVoiceEnabled, mainEngineOptions = mainEngineOptions,
        engineIndex = engineIndex, visualHint = visualHint, languageHint = languageHint,
        languageChoices = languageChoices, aiCognitiveHint = aiCognitiveHint, voiceTestBusy =
        voiceTestBusy, voiceTestStatus = voiceTestStatus, onMasteredChange = onMasteredChange,
        onWrongOnlyChange = onWrongOnlyChange, onAiImeChange = onAiImeChange, onEnVoiceClick =
        onEnVoiceClick, onEngineClick = onEngineClick, onVisualChange = onVisualChange,
        onInputLangChange = onInputLangChange, onWrongOnlyHint = onWrongOnlyHint,
        onVoiceTestTextChange = onVoiceTestTextChange, onVoiceTestStart = onVoiceTestStart,
        onVoiceTestStop = onVoiceTestStop, onAiCognitiveChange = onAiCognitiveChange,
        onOfflineCacheClick = onOfflineCacheClick, onEnCognitiveChange = onEnCognitiveChange,
        onAiImeClick = onAiImeClick, onVisualClick = onVisualClick, onInputLangClick =
        onInputLangClick, voiceprintEnabled = voiceprintEnabled, voice = voice,
        onVoiceReEnroll = onVoiceReEnroll, `$changed`=`$changed`, `$changed1`=`$changed1`,
        `$changed2`=`$changed2`, `$changed3`=`$changed3`, `$changed4`=`$changed4`, `$changed5`=`$changed5`,
        p1, p2)
  }
}
