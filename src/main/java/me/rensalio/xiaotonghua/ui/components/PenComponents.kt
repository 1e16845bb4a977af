package me.rensalio.xiaotonghua.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.launch

/** The click every pen-drawn control uses: a plain button click. */
fun Modifier.penClick(onClick: () -> Unit): Modifier = clickable(role = Role.Button, onClick = onClick)

/** A round filled button with its icon drawn by [content]. */
@Composable
fun PenCircleButton(size: Dp, color: Color, onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        Modifier.size(size).clip(CircleShape).background(color).penClick(onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * A ring that has to be held down for [HOLD_MS]: the [progressColor] arc fills over the
 * [trackColor] track while the finger stays, and [onConfirmed] runs once it is full. Letting go
 * early empties it. A full ring turns [doneColor]; [dark] lightens the pressed backdrop for dark
 * screens.
 */
@Composable
fun HoldRing(
    size: Dp,
    trackColor: Color,
    progressColor: Color,
    strokeWidth: Dp,
    contentDescription: String,
    onConfirmed: () -> Unit,
    doneColor: Color,
    dark: Boolean = false,
    content: @Composable () -> Unit,
) {
    val progress = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    Box(
        Modifier
            .size(size + strokeWidth * 4)
            .semantics { this.contentDescription = contentDescription }
            .pointerInput(onConfirmed) {
                detectTapGestures(onPress = {
                    val hold = scope.launch {
                        progress.animateTo(1f, tween(HOLD_MS, easing = LinearEasing))
                        onConfirmed()
                    }
                    tryAwaitRelease()
                    // Released (or cancelled) before the ring is full: start over.
                    if (progress.value < 1f) {
                        hold.cancel()
                        scope.launch { progress.snapTo(0f) }
                    }
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        if (progress.value > 0f) {
            Box(Modifier.size(size).background(if (dark) Color(0x22FFFFFF) else Color(0x11000000), CircleShape))
        }
        content()
        Canvas(Modifier.size(size + strokeWidth * 2)) {
            val stroke = strokeWidth.toPx()
            val arcSize = Size(this.size.width - stroke, this.size.height - stroke)
            val topLeft = Offset(stroke / 2, stroke / 2)
            drawArc(trackColor, 0f, 360f, false, topLeft, arcSize, style = Stroke(stroke))
            val color = if (progress.value >= 1f) doneColor else progressColor
            drawArc(color, -90f, 360f * progress.value, false, topLeft, arcSize, style = Stroke(stroke))
        }
    }
}

/** How long [HoldRing] must be held. */
private const val HOLD_MS = 3_000
