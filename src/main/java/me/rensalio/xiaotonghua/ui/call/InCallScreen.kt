/*
 * Renders the in-call screen, choosing a layout first by device form factor and then, on phones,
 * by call state. Watch and tablet layouts receive the call callbacks directly. On phones, each
 * screen wraps its body in PhoneColumn plus a BoxWithConstraints that fills the leftover height,
 * so the body can size itself to that box. PhoneActiveCallScreen turns the CallState into a mood
 * and a single caption string before any layout happens. ConnectingRings, CallReplySlot and
 * Waveform are internal building blocks: pulsing rings, a scrollable caption box and an animated
 * bar meter.
 */
package me.rensalio.xiaotonghua.ui.call

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp


import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.call.CallState
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanWithHalo
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.form.FormFactor
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.tablet.TabletInCallScreen
import me.rensalio.xiaotonghua.ui.theme.blush
import me.rensalio.xiaotonghua.ui.theme.coral
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.kuaiLe
import me.rensalio.xiaotonghua.ui.watch.WatchInCallScreen

/**
 * In-call surface. Watches and tablets get their own call layouts; phones show either the
 * connecting screen or the active-call column.
 */
@Composable
fun InCallScreen(
    state: CallState,
    remainingMinutes: Int,
    onHangup: () -> Unit,
    onSwitchToText: () -> Unit,
    showCallCaptions: Boolean,
    onToggleCallCaptions: () -> Unit,
) {
    // Branch order matters. Form factor is checked before call state, so watches and tablets get
    // every state, including Connecting, and only phones branch on Connecting here.
    when {
        // The watch layout gets only the state and hangup; remaining minutes, captions and
        // switch-to-text are not passed to it.
        FormFactor.isWatch() -> WatchInCallScreen(state = state, onHangup = onHangup)
        FormFactor.isTablet() -> TabletInCallScreen(
            state = state,
            remainingMinutes = remainingMinutes,
            onHangup = onHangup,
            onSwitchToText = onSwitchToText,
            showCallCaptions = showCallCaptions,
            onToggleCallCaptions = onToggleCallCaptions,
        )
        // On phones, cancelling a connecting call uses the same hangup callback.
        state == CallState.Connecting ->
            PhoneConnectingScreen(onCancel = onHangup)
        else ->
            PhoneActiveCallScreen(
                state = state,
                onHangup = onHangup,
                onSwitchToText = onSwitchToText,
                showCallCaptions = showCallCaptions,
                onToggleCallCaptions = onToggleCallCaptions,
            )
    }
}

/**
 * Phone connecting screen, with the body placed in a box that takes the column's weighted leftover
 * height.
 */
@Composable
private fun PhoneConnectingScreen(onCancel: () -> Unit) {
    PhoneColumn {
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .height(0.dp)
                .fillMaxHeight(),
        ) {
            // ConnectingContent forwards to PhoneConnectingBoxContent with this box's constraints
            // in scope.
            ConnectingContent(onCancel = onCancel)
        }
    }
}

/** Pulsing rings around Xiaoan while the call connects. */
@Composable
internal fun ConnectingRings(size: Dp = 270.dp) {
    // A single infinite transition drives the pulse; with RepeatMode.Reverse it goes from 0.92 to
    // 1.08 in 1100 ms and then back again.
    val t = rememberInfiniteTransition(label = "ring")
    val pulse by t.animateFloat(
        0.92f, 1.08f,
        infiniteRepeatable(tween(1100), RepeatMode.Reverse),
        label = "pulse",
    )
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        // Only this outer ring pulses. At the default 270.dp, its requested diameter swings
        // between about 248 and 292 dp.
        Box(
            Modifier.size(size * pulse).border(3.dp, blush, CircleShape),
        )
        // The inner ring stays at a fixed fraction of size; at 270.dp that is 214 dp.
        Box(
            Modifier.size(size * 0.7925926f).border(3.dp, Color(0xFFFFC9AE), CircleShape),
        )
        // Drawn last, so the portrait sits above both rings. At 270.dp the portrait is about 166
        // dp and the halo about 134 dp.
        XiaoanWithHalo(
            mood = XiaoanMood.Ringing,
            size = size * 0.6148148f,
            portraitSize = size * 0.6148148f,
            haloSize = size * 0.4962963f,
            haloColor = blush,
        )
    }
}

/**
 * Phone active-call screen. It works out what to say and how Xiaoan looks from the state, then
 * hands everything to ActiveCallContent.
 */
@Composable
private fun PhoneActiveCallScreen(
    state: CallState,
    onHangup: () -> Unit,
    onSwitchToText: () -> Unit,
    showCallCaptions: Boolean,
    onToggleCallCaptions: () -> Unit,
) {
    // Speaking and Failed get their own moods; every other state, Connecting included, shows
    // Listening.
    val mood = when (state) {
        is CallState.Speaking -> XiaoanMood.Speaking
        is CallState.Failed -> XiaoanMood.Idle
        else -> XiaoanMood.Listening
    }
    // A reply exists only for Speaking with a non-blank line, and it is wrapped in corner
    // brackets. For example, Speaking("") gives null, not 「」.
    val reply = (state as? CallState.Speaking)?.line
        ?.takeIf { it.isNotBlank() }
        ?.let { "\u300c$it\u300d" }
    val fail = state as? CallState.Failed
    // Captions can be hidden only while the call has not failed, so a failure message always
    // shows.
    val hideCaptions = !showCallCaptions && fail == null
    // Priority is failure, then the hidden-captions hint, then the reply, then a bracketed
    // fallback. A Listening state with captions on shows the fallback.
    val captionText = when {
        fail != null ->
            fail.message.takeIf { it.isNotBlank() }
                ?: companionString(R.string.call_failed)
        hideCaptions ->
            companionString(R.string.call_captions_hidden_hint_short)
        !reply.isNullOrBlank() -> reply
        else ->
            "\u300c${companionString(R.string.incall_speaking_fallback)}\u300d"
    }
    PhoneColumn {
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .height(0.dp)
                .fillMaxHeight(),
        ) {
            // Both hideCaptions and the raw showCallCaptions flag are passed, since hideCaptions
            // is false on failure even when the user turned captions off.
            ActiveCallContent(
                mood = mood,
                hideCaptions = hideCaptions,
                captionText = captionText,
                showCallCaptions = showCallCaptions,
                onToggleCallCaptions = onToggleCallCaptions,
                onHangup = onHangup,
                fail = fail,
                onSwitchToText = onSwitchToText,
            )
        }
    }
}

/**
 * Centered caption text inside a clipped box; text taller than the box scrolls vertically
 * instead of growing it.
 */
@Composable
internal fun CallReplySlot(
    text: String,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    modifier: Modifier = Modifier,
    color: Color = ink,
    fontFamily: FontFamily = kuaiLe,
) {
    // clipToBounds keeps scrolled text from drawing outside the size the caller's modifier gives.
    Box(
        modifier = modifier.clipToBounds(),
        contentAlignment = Alignment.Center,
    ) {
        // verticalScroll lets the column measure text taller than the box and scroll it. The
        // scroll state is remembered per slot, so the offset survives recomposition.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = text,
                color = color,
                fontSize = fontSize,
                fontFamily = fontFamily,
                textAlign = TextAlign.Center,
                lineHeight = lineHeight,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** The phone's connecting body, sized to the box it fills. */
@Composable
private fun BoxWithConstraintsScope.ConnectingContent(onCancel: () -> Unit) = PhoneConnectingBoxContent(onCancel)

/** The phone's active-call body, sized to the box it fills. */
@Composable
private fun BoxWithConstraintsScope.ActiveCallContent(
    mood: XiaoanMood,
    hideCaptions: Boolean,
    captionText: String,
    showCallCaptions: Boolean,
    onToggleCallCaptions: () -> Unit,
    onHangup: () -> Unit,
    fail: CallState.Failed?,
    onSwitchToText: () -> Unit,
) = PhoneActiveCallBoxContent(
    mood, hideCaptions, captionText, showCallCaptions, onToggleCallCaptions, onHangup, fail, onSwitchToText,
)(this)

/**
 * Animated voice meter: 11 bars whose base heights in dp are scaled by one shared pulse between
 * 0.7 and 1.15 every 700 ms.
 */
@Composable
internal fun Waveform() {
    val bars = listOf(16, 30, 44, 58, 40, 62, 34, 48, 24, 36, 18)
    val t = rememberInfiniteTransition(label = "wave")
    val p by t.animateFloat(
        0.7f, 1.15f,
        infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "t",
    )
    Row(
        Modifier.height(64.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        bars.forEachIndexed { i, h ->
            // Alternate bars move in opposite phase
            val mul = if (i % 2 == 0) p else 2.05f - p
            Box(
                Modifier
                    .width(9.dp)
                    .height((h * mul).dp.coerceAtMost(64.dp))
                    .clip(RoundedCornerShape(5.dp))
                    .background(coral),
            )
        }
    }
}
