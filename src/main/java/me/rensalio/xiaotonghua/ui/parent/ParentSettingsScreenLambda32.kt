package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.rensalio.xiaotonghua.parent.ParentSettings

/**
 * A no-argument callback that forwards its captured settings and screen state to
 * parentSettingsLambda32. Unlike Lambda8 it carries tab instead of debugUnlocked, so the two are
 * not interchangeable.
 */
internal class ParentSettingsScreenLambda32(
    private val onBack: () -> Unit,
    private val onSave: (ParentSettings) -> Unit,
    private val settings: ParentSettings,
    private val menuExpanded: MutableState<Boolean>,
    private val changePinOpen: MutableState<Boolean>,
    private val resetStatsOpen: MutableState<Boolean>,
    private val tab: MutableIntState,
    private val toastMessage: MutableState<String?>,
    private val manualVocabVersion: MutableState<Int>,
    private val promptDebugVersion: MutableState<Int>
) : Function0<Unit> {
  override fun invoke() {
    parentSettingsLambda32(onBack = onBack, onSave = onSave, settings = settings,
        menuExpanded=menuExpanded, changePinOpen=changePinOpen, resetStatsOpen=resetStatsOpen,
        tab=tab, toastMessage=toastMessage, manualVocabVersion=manualVocabVersion,
        promptDebugVersion=promptDebugVersion)
  }
}
