/*
 * Bundles everything stopRec needs into a zero-argument function object, so a stop control can
 * pass the collected chunks, hub, role, completion callback and UI states in one call.
 */
package me.rensalio.xiaotonghua.ui.parent

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.rensalio.xiaotonghua.voiceprint.EnrollmentRecorder
import me.rensalio.xiaotonghua.voiceprint.VoiceprintHub
import me.rensalio.xiaotonghua.voiceprint.VoiceprintRole

internal class EnrollStopAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val chunks: MutableList<ByteArray>,
    private val hub: VoiceprintHub?,
    private val role: VoiceprintRole,
    private val onDone: () -> Unit,
    private val recorder: EnrollmentRecorder,
    private val recording: MutableState<Boolean>,
    private val note: MutableState<String?>,
    private val step: MutableIntState,
) : () -> Unit {

    override fun invoke() {
        // Each call forwards the same bound objects, so any chunks or state changes from earlier
        // calls carry over.
        stopRec(scope, context, chunks, hub, role, onDone, recorder, recording, note, step)
    }
}
