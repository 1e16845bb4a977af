/*
 * Starts the recorder for the try page and marks it recording; a failure is swallowed without
 * setting any note.
 */
package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.MutableState
import me.rensalio.xiaotonghua.voiceprint.EnrollmentRecorder

internal suspend fun startTryPermissionRecording(
    recorder: EnrollmentRecorder,
    recording: MutableState<Boolean>,
) {
    runCatching { recorder.start() }
        .onSuccess { trySetRecording(recording, recording = true) }
}
