/*
 * Two small building blocks for tablet screens, both in the kuaiLe face: TabletText, which can
 * wrap its text in a rounded coloured label, and TabletPrimaryButton, a fixed-size pill that calls
 * onClick through penClick.
 */
package me.rensalio.xiaotonghua.ui.tablet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.theme.kuaiLe

/** Display text on the tablet canvas, on an optional rounded [background] label. */
@Composable
fun TabletText(
    text: String,
    size: TextUnit,
    color: Color,
    modifier: Modifier = Modifier,
    background: Color? = null,
    textAlign: TextAlign? = null,
) {
    // Without a background the caller's modifier passes through unchanged; with one, clip comes
    // before background so the colour takes the 24 dp corners, and padding comes last so it sits
    // inside the colour.
    val labelled = if (background == null) modifier
        else modifier.clip(RoundedCornerShape(24.dp)).background(background).padding(horizontal = 28.dp, vertical = 8.dp)
    Text(text, modifier = labelled, color = color, fontSize = size, fontFamily = kuaiLe, textAlign = textAlign)
}

/** The tablet's big rounded action button; [fontSize] is in sp. */
@Composable
fun TabletPrimaryButton(
    text: String,
    onClick: () -> Unit,
    background: Color,
    color: Color,
    fontSize: Float,
    width: Dp,
    height: Dp,
) {
    // The corner radius is half the height, so both ends are full semicircles: a 120 dp tall
    // button gets 60 dp corners.
    Box(
        Modifier.size(width, height).clip(RoundedCornerShape(height / 2)).background(background).penClick(onClick),
        contentAlignment = Alignment.Center,
    ) {
        // fontSize arrives as a plain Float and becomes sp here, so a caller passes 32f for 32 sp.
        Text(text, color = color, fontSize = fontSize.sp, fontFamily = kuaiLe)
    }
}
