package me.rensalio.xiaotonghua.ui.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt
import me.rensalio.xiaotonghua.ui.theme.skyTop

/**
 * The fixed 320x360dp design frame every screen draws into.
 * The frame is centred in the available space and scaled to fit it, keeping the design
 * aspect ratio. All corners are rounded (radius 36dp).
 */
@Composable
fun WatchCanvas(
    modifier: Modifier = Modifier,
    bg: Color = skyTop,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier.fillMaxSize().background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // Measures the frame at its design size, then scales it to fit the constraints with a
        // placement layer anchored at the top-left corner.
        Layout(
            content = {
                Box(
                    modifier = Modifier
                        .requiredSize(WatchDesignWidth.dp, WatchDesignHeight.dp)
                        .clip(RoundedCornerShape(WatchCornerRadius.dp))
                        .background(bg),
                    contentAlignment = Alignment.TopStart,
                ) { content() }
            },
        ) { measurables, constraints ->
            val w = WatchDesignWidth.dp.roundToPx()
            val h = WatchDesignHeight.dp.roundToPx()
            // Keeps the bound at least 1 so that coerceIn(1, maxW) below always has a valid range,
            // because coerceIn throws when max is below min.
            val maxW = constraints.maxWidth.coerceAtLeast(1)
            val maxH = constraints.maxHeight.coerceAtLeast(1)
            // Fit scale taken from the tighter axis. For example, a 160x200 px space at density 1
            // gives min(0.5, 0.556) = 0.5.
            val scale = min(maxW / w.toFloat(), maxH / h.toFloat())
            // The child is measured at the fixed design size, so its content always lays out as at
            // 1x. Only the layer scales it.
            val child = measurables.first().measure(Constraints.fixed(w, h))
            // Rounding and clamping keep the reported size within the incoming constraints.
            val placedW = (w * scale).roundToInt().coerceIn(1, maxW)
            val placedH = (h * scale).roundToInt().coerceIn(1, maxH)
            layout(placedW, placedH) {
                child.placeRelativeWithLayer(0, 0) {
                    scaleX = scale
                    scaleY = scale
                    // With a top-left origin, the scaled child covers exactly
                    // (0,0)-(placedW,placedH). The default centre origin would offset it.
                    transformOrigin = TransformOrigin(0f, 0f)
                }
            }
        }
    }
}

/** Design frame width and height multiplied by [scale]. */
fun watchScaledWidth(scale: Float): Float = WatchDesignWidth * scale
fun watchScaledHeight(scale: Float): Float = WatchDesignHeight * scale

/**
 * Scale that fits the design frame into the given window size; 1 when either dimension is not positive.
 */
fun watchFitScale(windowWidthPx: Float, windowHeightPx: Float): Float {
    // Stops a zero or negative scale for an unmeasured window.
    if (windowWidthPx <= 0f || windowHeightPx <= 0f) return 1f
    return min(windowWidthPx / WatchDesignWidth, windowHeightPx / WatchDesignHeight)
}

const val WatchDesignWidth = 320
const val WatchDesignHeight = 360
const val WatchCornerRadius = 36
