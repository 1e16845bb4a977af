/*
 * Maps a CallState to a mood for 小安 and to a single caption string, then lays out her portrait, a
 * text column and an action row on the tablet canvas. Nothing is stored here, so every change of
 * state, remainingMinutes or showCallCaptions recomposes with a freshly chosen mood and caption.
 * Hanging up, switching to text and toggling captions are passed straight through to the children
 * as callbacks.
 */
package me.rensalio.xiaotonghua.ui.tablet

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.call.CallState
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanWithHalo
import me.rensalio.xiaotonghua.ui.components.CallCaptionsToggle
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.layout.TabletCanvas
import me.rensalio.xiaotonghua.ui.layout.TabletPlaced
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.kuaiLe

/** A call on the tablet canvas: 小安 on the left, what she says on the right, the actions below. */
@Composable
fun TabletInCallScreen(
    state: CallState,
    remainingMinutes: Int,
    onHangup: () -> Unit,
    onSwitchToText: () -> Unit,
    showCallCaptions: Boolean,
    onToggleCallCaptions: () -> Unit,
) {
    // Null unless the call failed; both the caption and the action row read it.
    val failed = state as? CallState.Failed
    val connecting = state == CallState.Connecting
    // Failed gets Idle rather than Listening, and every state not named here shows Listening.
    val mood = when (state) {
        CallState.Connecting -> XiaoanMood.Ringing
        is CallState.Speaking -> XiaoanMood.Speaking
        is CallState.Failed -> XiaoanMood.Idle
        else -> XiaoanMood.Listening
    }
    // A failure always shows; otherwise the captions setting decides whether the words show.
    val caption = when {
        // Failed with a blank message falls back to the generic failure text; this branch is
        // checked before the captions setting.
        failed != null -> failed.message.ifBlank { companionString(R.string.call_failed) }
        connecting -> companionString(R.string.connecting_title)
        // With captions off, even a Speaking state shows only this short hint, never the line.
        !showCallCaptions -> companionString(R.string.call_captions_hidden_hint_short)
        // A Speaking state with a blank line skips this branch and shows the listening text
        // instead.
        state is CallState.Speaking && state.line.isNotBlank() -> "\u300c${state.line}\u300d"
        else -> companionString(R.string.incall_listening)
    }
    TabletCanvas {
        TabletPlaced(100, 120) {
            XiaoanWithHalo(mood = mood, size = 460.dp, portraitSize = 300.dp, haloSize = 360.dp)
        }
        TabletPlaced(640, 140) {
            Column(Modifier.width(560.dp)) {
                Text(companionString(R.string.tablet_in_call), color = inkSoft, fontSize = 22.sp, fontFamily = bodySans)
                Spacer(Modifier.height(20.dp))
                Text(caption, color = ink, fontSize = 40.sp, lineHeight = 58.sp, fontFamily = kuaiLe)
                Spacer(Modifier.height(28.dp))
                Text(
                    companionString(R.string.tablet_remaining, remainingMinutes),
                    color = inkSoft,
                    fontSize = 20.sp,
                    fontFamily = bodySans,
                )
                Spacer(Modifier.height(20.dp))
                // listenOnly is the inverse of showCallCaptions.
                CallCaptionsToggle(listenOnly = !showCallCaptions, onClick = onToggleCallCaptions)
            }
        }
        TabletPlaced(640, 620) {
            // The action row is built from the failure, the connecting flag and the two callbacks,
            // then invoked inside its own scope.
            with(TabletInCallActions(failed, connecting, onSwitchToText, onHangup)) { invoke() }
        }
    }
}
