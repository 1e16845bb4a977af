package me.rensalio.xiaotonghua.ui.call

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.form.FormFactor
import me.rensalio.xiaotonghua.ui.watch.WatchTimeUpScreen

/** Today's talking time is used up; dismissing goes back to the start. */
@Composable
fun TimeUpScreen(onDismiss: () -> Unit) {
    if (FormFactor.isWatch()) {
        WatchTimeUpScreen(onConfirm = onDismiss)
        return
    }
    // As on the watch, Back counts as the OK.
    BackHandler(onBack = onDismiss)
    GateMessageScreen(
        title = companionString(R.string.timeup_title),
        body = companionString(R.string.timeup_body),
        onOk = onDismiss,
    )
}
