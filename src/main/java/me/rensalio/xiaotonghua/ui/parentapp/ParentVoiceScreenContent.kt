package me.rensalio.xiaotonghua.ui.parentapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Decoration around the voice draft text field: the field sits inside a BoxField.
@Composable
internal fun ParentVoiceScreenContent(
    draft: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    // draft is passed through only so the hint can check for emptiness.
    BoxField {
        ParentVoiceScreenDraftField(draft, inner)
    }
}
