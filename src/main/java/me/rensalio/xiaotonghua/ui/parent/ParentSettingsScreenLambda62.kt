package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.rensalio.xiaotonghua.parent.ParentSettings

/**
 * Forwards captured menu and dialog state to parentSettingsLambda62. It carries wipeOpen but no
 * onBack or promptDebugVersion, so it cannot stand in for Lambda8 or Lambda32.
 */
internal class ParentSettingsScreenLambda62(
    private val menuExpanded: MutableState<Boolean>,
    private val onSave: (ParentSettings) -> Unit,
    private val settings: ParentSettings,
    private val wipeOpen: MutableState<Boolean>,
    private val changePinOpen: MutableState<Boolean>,
    private val resetStatsOpen: MutableState<Boolean>,
    private val debugUnlocked: MutableIntState,
    private val toastMessage: MutableState<String?>,
    private val manualVocabVersion: MutableState<Int>
) : Function0<Unit> {
  override fun invoke() {
    parentSettingsLambda62(menuExpanded = menuExpanded, onSave = onSave, settings = settings,
        wipeOpen=wipeOpen, changePinOpen=changePinOpen, resetStatsOpen=resetStatsOpen,
        debugUnlocked=debugUnlocked, toastMessage=toastMessage, manualVocabVersion=manualVocabVersion)
  }
}
