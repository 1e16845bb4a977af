package me.rensalio.xiaotonghua.ui.parent

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.rensalio.xiaotonghua.update.AppUpdateChecker

/**
 * Holds one finished update-check result and the state it may update. Invoking it forwards result,
 * scope and context unchanged, so each new result needs a new instance.
 */
internal class ParentSettingsScreenLambda57(
    private val result: AppUpdateChecker.CheckResult,
    private val scope: CoroutineScope,
    private val checking: MutableIntState,
    private val showOfflineGuide: MutableState<Boolean>,
    private val checkResult: MutableState<AppUpdateChecker.CheckResult?>,
    private val toastMessage: MutableState<String?>,
    private val context: Context
) : Function0<Unit> {
  override fun invoke() {
    parentSettingsLambda57(result = result, scope = scope, checking = checking, showOfflineGuide =
        showOfflineGuide, checkResult = checkResult, toastMessage = toastMessage, context = context)
  }
}
