package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.MutableState
import me.rensalio.xiaotonghua.BuildConfig
import me.rensalio.xiaotonghua.update.AppUpdateChecker

/** Runs the update check, stores its result and clears the checking flag. */
internal suspend fun parentUpdateCheck(result: MutableState<AppUpdateChecker.CheckResult?>, checking: MutableState<Boolean>) {
  // The result is stored before the flag clears, so anything that sees checking turn false already
  // finds the result.
  result.value = AppUpdateChecker.check(BuildConfig.VERSION_CODE)
  checking.value = false
}
