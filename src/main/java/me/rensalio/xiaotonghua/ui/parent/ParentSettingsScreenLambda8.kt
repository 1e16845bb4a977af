package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.rensalio.xiaotonghua.parent.ParentSettings

/**
 * Same shape as Lambda32, except this one captures debugUnlocked where Lambda32 captures tab. Each
 * forwards to its own function, so the two need separate classes.
 */
internal class ParentSettingsScreenLambda8(
    private val onBack: () -> Unit,
    private val onSave: (ParentSettings) -> Unit,
    private val settings: ParentSettings,
    private val menuExpanded: MutableState<Boolean>,
    private val changePinOpen: MutableState<Boolean>,
    private val resetStatsOpen: MutableState<Boolean>,
    private val debugUnlocked: MutableIntState,
    private val toastMessage: MutableState<String?>,
    private val manualVocabVersion: MutableState<Int>,
    private val promptDebugVersion: MutableState<Int>
) : Function0<Unit> {
  override fun invoke() {
    parentSettingsLambda8(onBack = onBack, onSave = onSave, settings = settings, menuExpanded =
        menuExpanded, changePinOpen = changePinOpen, resetStatsOpen = resetStatsOpen, debugUnlocked =
        debugUnlocked, toastMessage = toastMessage, manualVocabVersion = manualVocabVersion,
        promptDebugVersion = promptDebugVersion)
  }
}
