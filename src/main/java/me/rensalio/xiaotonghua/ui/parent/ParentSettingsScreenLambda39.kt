package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.rensalio.xiaotonghua.parent.ParentSettings

/**
 * Same fields and Boolean parameter as Lambda38, but it forwards to parentSettingsLambda39. Keep
 * them apart because each targets a different function. p1 goes last, after the named arguments.
 */
internal class ParentSettingsScreenLambda39(
    private val testBusy: MutableState<Boolean>,
    private val updateSettings: (ParentSettings) -> Unit,
    private val settings: ParentSettings,
    private val testToast: MutableState<String?>,
    private val avImeOpen: MutableState<Boolean>,
    private val visualImeOpen: MutableState<Boolean>,
    private val wrongOnly: MutableIntState,
    private val inputLangOpen: MutableState<Boolean>,
    private val aiImeOpen: MutableState<Boolean>
) : Function1<Boolean, Unit> {
  override fun invoke(p1: Boolean) {
    parentSettingsLambda39(testBusy = testBusy, updateSettings = updateSettings, settings =
        settings, testToast=testToast, avImeOpen=avImeOpen, visualImeOpen=visualImeOpen,
        wrongOnly=wrongOnly, inputLangOpen=inputLangOpen,
        aiImeOpen=aiImeOpen, p1)
  }
}
