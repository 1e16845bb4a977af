/*
 * Draws the tablet idle screen as decoration and four placed items, all at fixed dp coordinates
 * inside TabletCanvas. Blob draws every hill, sun and sparkle, and TabletPlaced positions the
 * title, character, call button and hint. Children are declared back to front, so later ones paint
 * over earlier ones. The two callbacks are only passed through: onCall to the button, onOpenParent
 * to the character's hold gesture.
 */
package me.rensalio.xiaotonghua.ui.tablet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanPortrait
import me.rensalio.xiaotonghua.ui.layout.TabletCanvas
import me.rensalio.xiaotonghua.ui.layout.TabletPlaced
import me.rensalio.xiaotonghua.ui.pairing.debugHoldToPair
import me.rensalio.xiaotonghua.ui.theme.Blush
import me.rensalio.xiaotonghua.ui.theme.Coral
import me.rensalio.xiaotonghua.ui.theme.Cream
import me.rensalio.xiaotonghua.ui.theme.HillGreen
import me.rensalio.xiaotonghua.ui.theme.InkQiantu
import me.rensalio.xiaotonghua.ui.theme.InkYouran
import me.rensalio.xiaotonghua.ui.theme.Leaf
import me.rensalio.xiaotonghua.ui.theme.Sun
import me.rensalio.xiaotonghua.ui.theme.SunHalo

// Tablet idle screen: the big character on a rolling-hill landscape.
// Placement coordinates are in dp.
@Composable
fun TabletIdleScreen(onCall: () -> Unit, onOpenParent: () -> Unit) {
    TabletCanvas(color = Cream) {
        // Rolling hills.
        Blob(-260, 520, 1000, 420, Blush)
        Blob(660, 580, 900, 380, HillGreen)

        // Sun (top-right).
        Blob(978, 64, 234, 234, SunHalo)
        Blob(1010, 96, 170, 170, Sun)

        // Sparkles.
        Blob(700, 150, 22, 22, Coral)
        Blob(748, 186, 14, 14, Leaf)
        Blob(120, 96, 16, 16, Sun)

        // "召唤" title.
        TabletPlaced(150, 130) {
            TabletText("召唤", size = 64.sp, color = InkQiantu, background = Sun)
        }

        // Character; holding it opens the parent screen (debug pairing).
        TabletPlaced(180, 340) {
            XiaoanPortrait(XiaoanMood.Idle, 380.dp,
                Modifier.debugHoldToPair(onOpenParent))
        }

        // Big call button (on the hill).
        TabletPlaced(820, 290) {
            TabletPrimaryButton("小安～", onClick = onCall, background = Coral,
                color = InkQiantu, fontSize = 48f, width = 300.dp, height = 150.dp)
        }

        // Hint.
        TabletPlaced(0, 712) {
            TabletText("跟小安说说话吧", size = 22.sp, color = InkYouran,
                modifier = Modifier.width(1024.dp), textAlign = TextAlign.Center)
        }
    }
}

// A filled circle (or ellipse) placed at (x, y) from the top-start corner, in dp.
@Composable
fun BoxScope.Blob(x: Int, y: Int, width: Int, height: Int, color: Color) {
    // Clip comes before background so the fill takes the rounded shape; with unequal sides
    // CircleShape rounds each corner by half the shorter side.
    Box(
        Modifier.align(Alignment.TopStart)
            .offset(x.dp, y.dp)
            .size(width.dp, height.dp)
            .clip(CircleShape)
            .background(color)
    )
}
