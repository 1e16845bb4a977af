/*
 * Draws a rounded, bordered pill with an icon and a label that switch together on listenOnly. The
 * component keeps no state of its own: it only reports taps through onClick via penClick, and the
 * caller must pass a new listenOnly value for the look to change. The compact flag scales the
 * corner radius, padding, icon, gap and font size down together.
 */
package me.rensalio.xiaotonghua.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ClosedCaption
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.card
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.line

/**
 * Pen-style captions toggle.
 * Shows the "listen only" label with a hidden-eye icon when [listenOnly] is set,
 * otherwise the "show captions" label with a captions icon; [compact] shrinks it.
 */
@Composable
fun CallCaptionsToggle(
    listenOnly: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Compact drops the corner radius from 28 dp to 20 dp; the same shape feeds both clip and
    // border so the fill and outline line up.
    val shape = RoundedCornerShape(if (compact) 20.dp else 28.dp)
    val label =
        if (listenOnly) companionString(R.string.call_listen_only)
        else companionString(R.string.call_show_captions)
    // Order matters: clip precedes background so the card fill is rounded, and penClick sits
    // before padding so the padded area also takes taps.
    Row(
        modifier =
            modifier
                .clip(shape)
                .background(card)
                .border(2.dp, line, shape)
                .penClick(onClick)
                .padding(horizontal = if (compact) 14.dp else 20.dp, vertical = if (compact) 8.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description leaves accessibility to the label beside it; compact
        // shrinks the icon from 22 dp to 16 dp.
        Icon(
            if (listenOnly) Icons.Outlined.VisibilityOff else Icons.Outlined.ClosedCaption,
            null,
            modifier = Modifier.size(if (compact) 16.dp else 22.dp),
            tint = inkSoft,
        )
        // Compact narrows the gap from 10 dp to 7 dp.
        Spacer(Modifier.width(if (compact) 7.dp else 10.dp))
        // Compact shrinks the text from 20 sp to 13 sp.
        Text(
            label,
            color = inkSoft,
            fontSize = if (compact) 13.sp else 20.sp,
            fontFamily = bodySans,
        )
    }
}
