/*
 * Builds the "connecting" call screen inside a BoxWithConstraints. It reads the box's maxHeight to
 * pick the ring, spacing, button and icon sizes, then stacks the rings, a title, a subtitle, the
 * hang-up button and its label in one centered column. Pressing the button only calls onCancel;
 * this composable holds no state.
 */
package me.rensalio.xiaotonghua.ui.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.components.PenCircleButton
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.card
import me.rensalio.xiaotonghua.ui.theme.coralDeep
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.kuaiLe

@Composable fun BoxWithConstraintsScope.PhoneConnectingBoxContent(onCancel: () -> Unit) {
    // Heights under 620dp count as compact, which gives smaller gaps, button and icon.
    val compactPortrait = maxHeight < 620.dp
    // Rings shrink on shorter screens
    val ringSize = when {
        // This check must come before compactPortrait, since any height under 480dp is also under
        // 620dp. For example, 450dp gives 128dp rings, 600dp gives 180dp and 700dp gives 270dp.
        maxHeight < 480.dp -> 128.dp
        compactPortrait -> 180.dp
        else -> 270.dp
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This weighted spacer and the one at the end share the leftover height equally, so the
        // whole stack sits vertically centered whatever the screen height.
        Spacer(Modifier.weight(1f).height(0.dp))
        ConnectingRings(ringSize)
        Spacer(Modifier.height(if (compactPortrait) 20.dp else 48.dp))
        Text(companionString(R.string.connecting_title), color = ink, fontSize = 30.sp, fontFamily = kuaiLe, textAlign = TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        Text(companionString(R.string.connecting_subtitle), color = inkSoft, fontSize = 15.sp, fontFamily = bodySans, textAlign = TextAlign.Center)
        Spacer(Modifier.height(if (compactPortrait) 20.dp else 48.dp))
        // The button is 72dp when compact and 88dp otherwise, and the icon inside it scales the
        // same way (26dp or 32dp).
        PenCircleButton(size = if (compactPortrait) 72.dp else 88.dp, color = coralDeep, onClick = onCancel) {
            // The accessibility description reuses the same cancel string that is shown as the
            // visible label below.
            Icon(Icons.Filled.CallEnd, contentDescription = companionString(R.string.connecting_cancel),
                modifier = Modifier.size(if (compactPortrait) 26.dp else 32.dp), tint = card)
        }
        Spacer(Modifier.height(12.dp))
        Text(companionString(R.string.connecting_cancel), color = inkSoft, fontSize = 14.sp, fontFamily = bodySans)
        Spacer(Modifier.weight(1f).height(0.dp))
    }
}
