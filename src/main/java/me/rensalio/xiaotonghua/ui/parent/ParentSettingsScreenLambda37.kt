package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.rensalio.xiaotonghua.parent.ParentSettings

/**
 * Takes an Int, passed last as p1, and forwards the captured state unchanged. settings is fixed at
 * creation, so a newer ParentSettings needs a new instance.
 */
internal class ParentSettingsScreenLambda37(
    private val wrongOnly: MutableIntState,
    private val updateSettings: (ParentSettings) -> Unit,
    private val settings: ParentSettings,
    private val testBusy: MutableState<Boolean>,
    private val testToast: MutableState<String?>,
    private val avImeOpen: MutableState<Boolean>,
    private val visualImeOpen: MutableState<Boolean>,
    private val inputLangOpen: MutableState<Boolean>,
    private val aiImeOpen: MutableState<Boolean>
) : Function1<Int, Unit> {
  override fun invoke(p1: Int) {
    parentSettingsLambda37(wrongOnly = wrongOnly, updateSettings = updateSettings, settings =
        settings, testBusy=testBusy, testToast=testToast, avImeOpen=avImeOpen,
        visualImeOpen=visualImeOpen, inputLangOpen=inputLangOpen,
        aiImeOpen=aiImeOpen, p1)
  }
}
