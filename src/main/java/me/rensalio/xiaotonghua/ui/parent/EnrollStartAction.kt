/*
 * Wraps a call to startRec as a zero-argument function object, so a UI callback can start
 * enrollment capture with its context, scope, permission launcher and recorder bound up front.
 */
package me.rensalio.xiaotonghua.ui.parent

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.rensalio.xiaotonghua.voiceprint.EnrollmentRecorder

internal class EnrollStartAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val recorder: EnrollmentRecorder,
    private val recording: MutableState<Boolean>,
    private val note: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        // The lambdas write straight into the Compose states, so startRec gets setters rather than
        // the states themselves.
        startRec(context, scope, permission, recorder, { recording.value = it }, { note.value = it })
    }
}
