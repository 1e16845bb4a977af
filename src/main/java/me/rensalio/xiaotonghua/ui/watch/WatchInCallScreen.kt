/*
 * Shows a watch-sized call screen and chooses its layout from the CallState it is given.
 * WatchInCallScreen picks a palette once, from whether isWatchNight holds for the current hour,
 * and passes it down. Connecting and Failed share one layout that differs only in its text. Every
 * other state gets the active-call layout, which shows a status pill, the character, and either
 * the spoken line or an animated wave. Both layouts stack their content in a Column with weighted
 * spacers above the shared hangup button, and the rings and wave are driven by infinite
 * transitions.
 */
package me.rensalio.xiaotonghua.ui.watch

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalTime
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.call.CallState
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.components.PenCircleButton
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.card
import me.rensalio.xiaotonghua.ui.theme.coralDeep
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.kuaiLe
import me.rensalio.xiaotonghua.ui.theme.leaf
import me.rensalio.xiaotonghua.ui.theme.leafDeep

@Composable
fun WatchInCallScreen(state: CallState, onHangup: () -> Unit) {
    // remember has no keys here, so the palette is computed once while the screen stays in
    // composition; a call that crosses into night keeps its starting colours.
    val palette = remember { watchPalette(isWatchNight(LocalTime.now().hour)) }
    // Connecting and Failed both use the connecting layout, with failed set only for Failed; all
    // other states fall through to the active-call layout.
    when (state) {
        CallState.Connecting -> WatchConnecting(palette, onHangup)
        is CallState.Failed -> WatchConnecting(palette = palette, onHangup = onHangup, failed = true)
        else -> WatchActiveCall(palette, state, onHangup)
    }
}

/**
 * The failed flag only swaps the title and subtitle strings; the rings, the hangup button and its
 * cancel label are the same in both cases.
 */
@Composable
private fun WatchConnecting(palette: WatchPalette, onHangup: () -> Unit, failed: Boolean = false) {
    WatchFace(palette) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 20.dp, top = 28.dp, end = 20.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the one above the hangup button split the leftover height equally,
            // so the rings and text sit centred between the top padding and the button.
            Spacer(Modifier.weight(1f))
            WatchRings()
            Spacer(Modifier.height(16.dp))
            Text(
                text = companionString(if (failed) R.string.call_failed else R.string.watch_connecting_title),
                color = palette.ink,
                fontSize = 22.sp,
                fontFamily = kuaiLe,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = companionString(if (failed) R.string.call_failed_retry else R.string.watch_connecting_subtitle),
                color = palette.muted,
                fontSize = 11.sp,
                fontFamily = bodySans,
            )
            Spacer(Modifier.weight(1f))
            WatchHangup(
                onHangup = onHangup,
            )
            Spacer(Modifier.height(4.dp))
            // The connecting_cancel label is shown even when failed is true.
            Text(companionString(R.string.connecting_cancel), color = palette.muted, fontSize = 11.sp, fontFamily = bodySans)
        }
    }
}

@Composable
private fun WatchActiveCall(palette: WatchPalette, state: CallState, onHangup: () -> Unit) {
    // Only Speaking counts as speaking; any other state that reaches here is drawn as listening.
    val isSpeaking = state is CallState.Speaking
    // Non-Speaking states, or a missing line, give an empty string, so the check below needs no
    // null handling.
    val line = (state as? CallState.Speaking)?.line?.trim().orEmpty()
    val mood = if (isSpeaking) XiaoanMood.Speaking else XiaoanMood.Listening
    WatchFace(palette) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // active is the inverse of isSpeaking, so the pill uses leaf colours while listening
            // and coralDeep while speaking.
            WatchStatusPill(
                active = !isSpeaking,
                text = companionString(if (isSpeaking) R.string.watch_speaking else R.string.watch_listening),
            )
            Spacer(Modifier.weight(1f))
            WatchXiaoan(mood = mood, portraitSize = 68.dp, size = 130.dp)
            Spacer(Modifier.height(10.dp))
            // A Speaking state whose line is blank still shows the wave, not an empty bubble.
            if (isSpeaking && line.isNotBlank()) {
                // The 220dp width cap with two lines and an ellipsis bounds the bubble on a small
                // face; clip comes before background so the fill gets rounded corners.
                Text(
                    text = line,
                    modifier = Modifier
                        .widthIn(max = 220.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(card)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = ink,
                    fontSize = 13.sp,
                    fontFamily = bodySans,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            } else {
                WatchWave()
            }
            Spacer(Modifier.weight(1f))
            WatchHangup(onHangup = onHangup)
            Spacer(Modifier.height(4.dp))
            Text(companionString(R.string.hangup), color = palette.muted, fontSize = 11.sp, fontFamily = bodySans)
        }
    }
}

@Composable
private fun WatchStatusPill(active: Boolean, text: String) {
    // Clipping before the background rounds the translucent card fill; the padding then sits
    // inside it.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(card.copy(alpha = 0.8f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(if (active) leaf else coralDeep),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = text,
            color = if (active) leafDeep else coralDeep,
            fontSize = 11.sp,
            fontFamily = bodySans,
        )
    }
}

@Composable
private fun WatchHangup(onHangup: () -> Unit) {
    // The white dot passed as content is what is drawn inside the coral button.
    PenCircleButton(size = 46.dp, color = coralDeep, onClick = onHangup) {
        Box(Modifier.size(16.dp).clip(CircleShape).background(Color.White))
    }
}

@Composable
private fun WatchRings() {
    val transition = rememberInfiniteTransition(label = "watch-ring")
    // The pulse runs from 0.92 to 1.06 over 1100 ms and then back, because RepeatMode.Reverse
    // makes it go back and forth.
    val pulse by transition.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.06f,
        animationSpec = infiniteRepeatable(animation = tween(1100), repeatMode = RepeatMode.Reverse),
        label = "pulse",
    )
    // Box draws its children in order, so the three rings sit behind the character added last.
    Box(Modifier.size(170.dp), contentAlignment = Alignment.Center) {
        // Only the outer ring pulses. graphicsLayer scaling does not change layout, so the 170dp
        // box keeps its size while the ring is drawn up to about 180dp, past its bounds.
        Box(
            Modifier
                .size(170.dp)
                .graphicsLayer {
                    scaleX = pulse
                    scaleY = pulse
                }
                .border(2.dp, leaf.copy(alpha = 0.28f), CircleShape),
        )
        Box(Modifier.size(128.dp).border(2.dp, leaf.copy(alpha = 0.45f), CircleShape))
        Box(Modifier.size(90.dp).border(2.dp, leaf.copy(alpha = 0.7f), CircleShape))
        WatchXiaoan(mood = XiaoanMood.Ringing, portraitSize = 64.dp, size = 88.dp)
    }
}

@Composable
private fun WatchWave() {
    // These are the resting bar heights in dp, one bar per entry.
    val heights = listOf(10, 16, 22, 14, 24, 12, 18)
    val transition = rememberInfiniteTransition(label = "watch-wave")
    // t swings between 0.7 and 1.15 every 700 ms, going back and forth.
    val t by transition.animateFloat(
        initialValue = 0.7f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(animation = tween(700), repeatMode = RepeatMode.Reverse),
        label = "t",
    )
    Row(
        modifier = Modifier.height(24.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Since 2.05 - t maps 0.7..1.15 to 1.35..0.9, odd bars are tallest when even bars are
        // shortest, and the reverse.
        heights.forEachIndexed { index, h ->
            // Odd bars scale against the even ones so the wave alternates.
            val f = if (index % 2 == 0) t else (2.05f - t)
            // At t = 1.15 the even bar at index 4 computes 24 * 1.15 = 27.6dp and is capped to
            // 24dp to fit the row, while the odd bar at index 1 gets 16 * 0.9 = 14.4dp.
            Box(
                Modifier
                    .width(4.dp)
                    .height((h * f).dp.coerceAtMost(24.dp))
                    .clip(RoundedCornerShape(2.dp))
                    .background(leaf),
            )
        }
    }
}
