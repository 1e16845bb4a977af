/*
 * Starts the recorder for the try page, mirroring the enrollment start but writing through the try
 * setters.
 */
package me.rensalio.xiaotonghua.ui.parent

import android.content.Context
import androidx.compose.runtime.MutableState
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.voiceprint.EnrollmentRecorder

internal suspend fun startTryRecording(
    recorder: EnrollmentRecorder,
    recording: MutableState<Boolean>,
    note: MutableState<String?>,
    context: Context,
) {
    // On failure, recording stays as it was and the microphone note is shown. On success, any
    // earlier note is cleared.
    runCatching { recorder.start() }
        .onSuccess {
            trySetRecording(recording, recording = true)
            trySetNote(note, null)
        }
        .onFailure { trySetNote(note, context.getString(R.string.vp_enroll_mic)) }
}
