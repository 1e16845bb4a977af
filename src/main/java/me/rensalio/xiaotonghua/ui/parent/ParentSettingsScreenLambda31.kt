package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.Composer
import me.rensalio.xiaotonghua.english.EnglishPlayUi
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.voiceprint.VoiceprintHub

/**
 * Holds everything one composable call needs so it can be run again on recomposition. Every field
 * is captured once and forwarded unchanged.
 */
internal class ParentSettingsScreenLambda31(
    private val settings: ParentSettings,
    private val items: List<Item>,
    private val ui: EnglishPlayUi,
    private val onSet: (LearningMode) -> Unit,
    private val onPick: (String) -> Unit,
    private val onToggle: (String, String) -> Unit,
    private val onSetSmart: (DayRange) -> Unit,
    private val onCustomSmartDismiss: () -> Unit,
    private val onCustomSmartApply: () -> Unit,
    private val onSemi: (BalanceLevel) -> Unit,
    private val voiceHub: VoiceprintHub,
    private val `$changed`: Int,
    private val `$changed1`: Int,
    private val `$changed2`: Int
) : Function2<Composer, Int, Unit> {
  override fun invoke(p1: Composer, p2: Int) {
    // p1 is the composer and p2 its change flags. They go last, after the captured $changed masks,
    // which are passed separately and not merged.
    parentSettingsLambda31(settings = settings, items = items, ui = ui, onSet = onSet, onPick =
        onPick, onToggle = onToggle, onSetSmart = onSetSmart, onCustomSmartDismiss=
        onCustomSmartDismiss, onCustomSmartApply=onCustomSmartApply, onSemi = onSemi, voiceHub = voiceHub,
        `$changed`=`$changed`, `$changed1`=`$changed1`, `$changed2`=`$changed2`, p1, p2)
  }
}
