/*
 * Renders the companion app's idle screen by choosing a layout from FormFactor: watch first, then
 * tablet, otherwise phone. The phone path builds a single column from top to bottom: the haloed
 * portrait, a title and subtitle, a memory card, a full-width call pill and a smaller text-chat
 * chip. Callbacks pass straight from IdleScreen's parameters to click modifiers, and no state is
 * held here. Every visible string comes from companionString with a resource id.
 */
package me.rensalio.xiaotonghua.ui.idle

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanPortrait
import me.rensalio.xiaotonghua.ui.character.XiaoanWithHalo
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.form.FormFactor
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.pairing.debugHoldToPair
import me.rensalio.xiaotonghua.ui.tablet.TabletIdleScreen
import me.rensalio.xiaotonghua.ui.theme.Blush
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.Card
import me.rensalio.xiaotonghua.ui.theme.Cream
import me.rensalio.xiaotonghua.ui.theme.HaloInner
import me.rensalio.xiaotonghua.ui.theme.Ink
import me.rensalio.xiaotonghua.ui.theme.InkSoft
import me.rensalio.xiaotonghua.ui.theme.KuaiLe
import me.rensalio.xiaotonghua.ui.theme.Leaf
import me.rensalio.xiaotonghua.ui.theme.Line
import me.rensalio.xiaotonghua.ui.watch.WatchIdleScreen

/**
 * Companion shell's first screen. Picks the watch, tablet or phone layout for the
 * current form factor; the phone layout shows 小安 with a halo, a headline, a memory
 * card, the primary call button and a smaller text-chat chip beneath it.
 *
 * `mode` is only passed on to the watch layout.
 */
@Composable
fun IdleScreen(
    onCall: () -> Unit,
    onTextChat: () -> Unit,
    onOpenParent: () -> Unit,
    /** Passed through to the watch layout; the other form factors ignore this. */
    mode: Int = 0,
) {
    // The watch check runs first, so a device that reports both watch and tablet gets the watch
    // layout. The early return keeps the tablet or phone branch below from also running.
    if (FormFactor.isWatch()) {
        WatchIdleScreen(mode = mode, onCall = onCall, onParentPair = onOpenParent)
        return
    }
    if (FormFactor.isTablet()) {
        // The tablet layout gets no onTextChat, so this screen exposes text chat only in the phone
        // layout.
        TabletIdleScreen(onCall = onCall, onOpenParent = onOpenParent)
    } else {
        PhoneIdleScreen(onCall = onCall, onTextChat = onTextChat, onOpenParent = onOpenParent)
    }
}

// Phone: single column wrapped in PhoneColumn.
@Composable
private fun PhoneIdleScreen(
    onCall: () -> Unit,
    onTextChat: () -> Unit,
    onOpenParent: () -> Unit,
) {
    PhoneColumn {
        Spacer(Modifier.height(28.dp))

        // The phone layout reaches onOpenParent only through debugHoldToPair on this portrait. No
        // visible control here triggers it.
        XiaoanWithHalo(
            mood = XiaoanMood.Idle,
            size = 230.dp,
            haloSize = 140.dp,
            modifier = Modifier.debugHoldToPair(onOpenParent),
            haloColor = Blush,
            portraitSize = 180.dp,
            haloInnerColor = HaloInner,
        )

        Spacer(Modifier.height(28.dp))

        Text(
            text = companionString(R.string.idle_title),
            color = Ink,
            fontFamily = KuaiLe,
            fontSize = 44.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = companionString(R.string.idle_subtitle),
            color = InkSoft,
            fontFamily = BodySans,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(28.dp))
        MemoryCard()
        Spacer(Modifier.height(28.dp))

        // clip comes before background, so the Leaf fill takes the pill shape. A 44 dp corner
        // radius on an 88 dp height makes both ends full semicircles.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(88.dp)
                .clip(RoundedCornerShape(44.dp))
                .background(Leaf)
                .penClick(onClick = onCall),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description. The Text beside it carries the button's label.
            Icon(
                imageVector = Icons.Filled.Call,
                contentDescription = null,
                tint = Card,
                modifier = Modifier.size(30.dp),
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = companionString(R.string.call_xiaoan),
                color = Card,
                fontFamily = KuaiLe,
                fontSize = 26.sp,
            )
        }

        // Unlike the call pill, the chip has no fillMaxWidth, so it wraps its content. Its padding
        // comes after penClick in the chain, so the 22 dp by 12 dp inset lies inside the clickable
        // area. The border reuses the clip's 26 dp shape so the outline matches the fill.
        Spacer(Modifier.height(28.dp))

        // Secondary text-chat chip, kept under the primary call button.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(26.dp))
                .background(Cream)
                .border(2.dp, Line, RoundedCornerShape(26.dp))
                .penClick(onClick = onTextChat)
                .padding(horizontal = 22.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon uses the same InkSoft tint as the chip's text, which keeps the chip
            // visually secondary to the Card-coloured call pill.
            Icon(
                imageVector = Icons.Filled.Keyboard,
                contentDescription = null,
                tint = InkSoft,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = companionString(R.string.text_chat_xiaoan),
                color = InkSoft,
                fontFamily = BodySans,
                fontSize = 15.sp,
            )
        }

        // This closes the column with a 12 dp gap below the chip.
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Shows a fixed card with no parameters: a small portrait, a quote and a caption, all drawn from
 * string resources. Its content changes only through those resources.
 */
@Composable
private fun MemoryCard() {
    // The shape is passed to background instead of clip, so the rounded fill does not clip the
    // children. The border uses the same 24 dp shape so its outline follows the fill. Padding
    // comes last and insets the content inside the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Card, RoundedCornerShape(24.dp))
            .border(1.5.dp, Line, RoundedCornerShape(24.dp))
            .padding(horizontal = 18.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        XiaoanPortrait(mood = XiaoanMood.Idle, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the 40 dp portrait and 12 dp
        // spacer. A long quote then wraps inside the card instead of pushing past its edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A 22 sp line height on 16 sp text spaces out the quote's lines when it wraps.
            Text(
                text = companionString(R.string.idle_memory_quote),
                color = Ink,
                fontFamily = BodySans,
                fontSize = 16.sp,
                lineHeight = 22.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = companionString(R.string.idle_memory_caption),
                color = InkSoft,
                fontFamily = BodySans,
                fontSize = 12.sp,
            )
        }
    }
}
