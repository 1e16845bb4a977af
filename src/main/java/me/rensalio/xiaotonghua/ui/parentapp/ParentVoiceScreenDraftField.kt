/*
 * The draft state is read during composition, so typing the first character or clearing the text
 * recomposes and toggles the hint.
 */
package me.rensalio.xiaotonghua.ui.parentapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.inkSoft

// Shows the add-voice hint while the draft is empty, followed by the text field itself.
@Composable
internal fun ParentVoiceScreenDraftField(
    draft: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    // A draft of only spaces is not empty, so it still hides the hint.
    if (draft.value.isEmpty()) {
        Text(
            companionString(R.string.parent_voice_add),
            color = inkSoft,
            fontFamily = bodySans,
            fontSize = 15.sp,
        )
    }
    // inner is composed in every case, so the field stays on screen whether or not the hint shows.
    inner()
}
