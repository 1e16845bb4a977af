/*
 * Stops a try-page recording, rejects clips with too little detected speech, and otherwise asks
 * the hub to classify the speaker and shows a matching label. Recording is marked off before any
 * check, so the UI leaves the recording state even when the clip is rejected.
 */
package me.rensalio.xiaotonghua.ui.parent

import android.content.Context
import androidx.compose.runtime.MutableState
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.voiceprint.EnrollmentRecorder
import me.rensalio.xiaotonghua.voiceprint.PcmEnergy
import me.rensalio.xiaotonghua.voiceprint.SpeakerKind
import me.rensalio.xiaotonghua.voiceprint.SpeakerThresholds
import me.rensalio.xiaotonghua.voiceprint.VoiceprintHub

internal suspend fun stopAndTryRecording(
    context: Context,
    hub: VoiceprintHub,
    recorder: EnrollmentRecorder,
    recording: MutableState<Boolean>,
    note: MutableState<String?>,
    result: MutableState<String?>,
) {
    // If stop throws, an empty array is used, so the function carries on instead of propagating
    // the error.
    val pcm = runCatching { recorder.stop() }.getOrDefault(ByteArray(0))
    trySetRecording(recording, recording = false)
    // Less than a second of detected speech is too short to identify.
    if (PcmEnergy.speechMs(pcm) < SpeakerThresholds.ENROLL_MIN_SEGMENT_MS) {
        trySetNote(note, context.getString(R.string.vp_enroll_too_short))
        // Clearing the result keeps a label from an earlier attempt from showing beside the
        // too-short note.
        trySetResult(result, null)
        return
    }
    trySetNote(note, null)
    val identified = hub.tryUtterance(pcm)
    // The when has no else branch, so every SpeakerKind value must map to a label string.
    val label = when (identified.kind) {
        SpeakerKind.Child -> context.getString(R.string.vp_try_child)
        SpeakerKind.Adult -> context.getString(R.string.vp_try_adult)
        SpeakerKind.Unknown -> context.getString(R.string.vp_try_unknown)
    }
    trySetResult(result, label)
}
