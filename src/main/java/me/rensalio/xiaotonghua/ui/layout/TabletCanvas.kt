package me.rensalio.xiaotonghua.ui.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

import me.rensalio.xiaotonghua.ui.theme.cream

/** Logical size of the tablet UI canvas. Every screen is authored in these units. */
const val TabletDesignWidth: Int = 1280
const val TabletDesignHeight: Int = 800

/**
 * Lays out [content] inside a fixed 1280×800 logical canvas and scales it (uniform, centered)
 * to fit the available space. The scale is derived from the incoming constraints, so the layout
 * follows the actual window size.
 */
@Composable
fun TabletCanvas(
    modifier: Modifier = Modifier,
    color: Color = cream,
    content: @Composable BoxScope.() -> Unit,
) {
    // Any space left over on one axis shows this background around the centered canvas.
    Box(modifier = modifier.fillMaxSize().background(color), contentAlignment = Alignment.Center) {
        Layout(
            content = {
                Box(
                    modifier = Modifier
                        .requiredSize(
                            width = TabletDesignWidth.dp,
                            height = TabletDesignHeight.dp,
                        )
                        .clipToBounds()
                        .background(color),
                    contentAlignment = Alignment.TopStart,
                    content = content,
                )
            },
        ) { measurables, constraints ->
            val designWidthPx = TabletDesignWidth.dp.roundToPx()
            val designHeightPx = TabletDesignHeight.dp.roundToPx()
            // Clamping to at least 1 keeps the scale above zero and keeps coerceIn(1, maxWidth)
            // below from getting a minimum larger than its maximum, which would throw when the
            // incoming max is 0.
            val maxWidth = constraints.maxWidth.coerceAtLeast(1)
            val maxHeight = constraints.maxHeight.coerceAtLeast(1)
            val scaleX = maxWidth / designWidthPx.toFloat()
            val scaleY = maxHeight / designHeightPx.toFloat()
            // Uniform scaling so content keeps its true proportions (a circle stays a circle).
            val scale = minOf(scaleX, scaleY)

            // The child is always measured at the full design size in pixels, so screens lay out
            // in 1280×800 dp whatever the window is; the scaling happens only when the layer is
            // drawn.
            val placeable = measurables.first().measure(
                Constraints.fixed(designWidthPx, designHeightPx),
            )

            // For example, at density 1 in a 1920×1080 window the scale is min(1.5, 1.35) = 1.35,
            // so this reports 1728×1080. The clamp stops rounding from going past the available
            // size.
            val scaledWidth = (designWidthPx * scale).roundToInt().coerceIn(1, maxWidth)
            val scaledHeight = (designHeightPx * scale).roundToInt().coerceIn(1, maxHeight)

            // The reported size is the scaled size, so the outer Box centers the visible canvas,
            // even though the placeable itself is larger.
            layout(scaledWidth, scaledHeight) {
                placeable.placeRelativeWithLayer(0, 0) {
                    this.scaleX = scale
                    this.scaleY = scale
                    // With the origin at the top-left, the scaled drawing starts at this layout's
                    // (0,0). The default center origin would shift it off the reported bounds.
                    transformOrigin = TransformOrigin(0f, 0f)
                }
            }
        }
    }
}

/**
 * A top-centered, width-capped column with a fixed [header] and a vertically scrolling [content].
 *
 * - the header never enters the scroll area;
 * - [content] stacks from the top and scrolls when it overflows the remaining height;
 * - [overlay] is composed in the surrounding [Box] before the column;
 * - the safe-drawing insets and IME ([imePadding]) are applied once, so [header]/[content] stay
 *   inside the visible area when the keyboard opens.
 */
@Composable
fun TabletScrollColumn(
    modifier: Modifier = Modifier,
    color: Color = cream,
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    overlay: @Composable BoxScope.() -> Unit = {},
    header: @Composable ColumnScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(color)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Composed first, so the overlay is drawn beneath the column.
        overlay()
        Column(
            modifier = Modifier
                .widthIn(max = TabletDesignWidth.dp)
                .fillMaxWidth()
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = horizontalAlignment,
        ) {
            header()
            // weight(1f) gives the scrolling part only the height left after the header, so the
            // header stays fixed.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = horizontalAlignment,
                content = content,
            )
        }
    }
}

/**
 * Positions its child at ([x], [y]) in authored 1280×800 logical units, relative to the top start
 * of the enclosing box.
 */
@Composable
fun BoxScope.TabletPlaced(
    x: Int,
    y: Int,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier.align(Alignment.TopStart).offset(x.dp, y.dp),
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}

/** The design height multiplied by [scale]. */
internal fun tabletScaledHeight(scale: Float): Float =
    TabletDesignHeight * scale

/** The design width multiplied by [scale]. */
internal fun tabletScaledWidth(scale: Float): Float =
    TabletDesignWidth * scale

/**
 * The aspect-preserving scale that fits the design canvas into the given window size;
 * 1 when either dimension is not positive.
 */
internal fun tabletFitScale(
    windowWidthPx: Float,
    windowHeightPx: Float,
): Float {
    // A zero or negative size would give a zero or negative scale, so 1 is returned instead.
    if (windowWidthPx <= 0f || windowHeightPx <= 0f) return 1f
    return minOf(
        windowWidthPx / TabletDesignWidth,
        windowHeightPx / TabletDesignHeight,
    )
}
