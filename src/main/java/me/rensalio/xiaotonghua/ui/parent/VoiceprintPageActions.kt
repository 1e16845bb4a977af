package me.rensalio.xiaotonghua.ui.parent

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.voiceprint.EnrollResult
import me.rensalio.xiaotonghua.voiceprint.EnrollmentRecorder
import me.rensalio.xiaotonghua.voiceprint.PcmEnergy
import me.rensalio.xiaotonghua.voiceprint.SpeakerThresholds
import me.rensalio.xiaotonghua.voiceprint.VoiceprintHub
import me.rensalio.xiaotonghua.voiceprint.VoiceprintRole

// State writes of the voiceprint pages' actions, which hold the pages' states as objects.

internal fun enrollSetRecording(state: MutableState<Boolean>, recording: Boolean) {
    state.value = recording
}

internal fun enrollSetNote(state: MutableState<String?>, note: String?) {
    state.value = note
}

internal fun trySetRecording(state: MutableState<Boolean>, recording: Boolean) {
    state.value = recording
}

internal fun trySetNote(state: MutableState<String?>, note: String?) {
    state.value = note
}

internal fun trySetResult(state: MutableState<String?>, result: String?) {
    state.value = result
}

/**
 * Ends one enrollment take, as the enroll page's stop button does: a take with under a second of
 * speech is asked for again, three good takes go to [hub] to enroll [role], and [onDone] runs
 * once that succeeds.
 */
internal fun stopRec(
    scope: CoroutineScope,
    context: Context,
    chunks: MutableList<ByteArray>,
    hub: VoiceprintHub?,
    role: VoiceprintRole,
    onDone: () -> Unit,
    recorder: EnrollmentRecorder,
    recording: MutableState<Boolean>,
    note: MutableState<String?>,
    step: MutableIntState,
) {
    scope.launch {
        val pcm = runCatching { recorder.stop() }.getOrDefault(ByteArray(0))
        enrollSetRecording(recording, recording = false)
        if (PcmEnergy.speechMs(pcm) < SpeakerThresholds.ENROLL_MIN_SEGMENT_MS) {
            enrollSetNote(note, context.getString(R.string.vp_enroll_too_short))
            return@launch
        }
        if (step.intValue < chunks.size) chunks[step.intValue] = pcm else chunks.add(pcm)
        enrollSetNote(note, null)
        if (step.intValue < 2) {
            step.intValue += 1
            return@launch
        }
        when (hub?.enroll(role, chunks.toList())) {
            is EnrollResult.Ok -> onDone()
            is EnrollResult.TooShort -> {
                enrollSetNote(note, context.getString(R.string.vp_enroll_total_short))
                chunks.clear()
                step.intValue = 0
            }
            is EnrollResult.Failed, null -> enrollSetNote(note, context.getString(R.string.vp_enroll_failed))
        }
    }
}
