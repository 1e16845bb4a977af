/*
 * Shows the pairing code on a tablet and picks the layout from the space it is given. When the
 * area is at least as wide as it is tall, it hands the code and modifier to
 * TabletPairingScreenCanvas inside a cream TabletCanvas. Otherwise it builds a cream column
 * itself, holding the character with its halo, a title, a subtitle, the code digits and a hint.
 */
package me.rensalio.xiaotonghua.ui.tablet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanWithHalo
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.layout.TabletCanvas
import me.rensalio.xiaotonghua.ui.pairing.PairingDigits
import me.rensalio.xiaotonghua.ui.theme.blush
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.cream
import me.rensalio.xiaotonghua.ui.theme.haloInner
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.kuaiLe

// The modifier is applied to the character portrait, not to the screen container.
@Composable
fun TabletPairingScreen(pairingCode: String, modifier: Modifier = Modifier) {
    // BoxWithConstraints exposes maxWidth and maxHeight from the incoming constraints, so the
    // branch follows the space this composable actually receives rather than the device's
    // orientation setting.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Ties take this branch, so a square 800dp by 800dp area gets the canvas layout.
        if (maxWidth >= maxHeight) {
            TabletCanvas(color = cream) { TabletPairingScreenCanvas(pairingCode, modifier) }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(cream)
                    .padding(horizontal = 48.dp, vertical = 64.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This spacer and the matching one at the end split the leftover height equally.
                // That centers the whole block vertically inside the 64dp vertical padding, even
                // though the arrangement is Top.
                Spacer(modifier = Modifier.weight(1f))
                XiaoanWithHalo(
                    mood = XiaoanMood.Idle,
                    size = 200.dp,
                    portraitSize = 124.dp,
                    modifier = modifier,
                    haloColor = blush,
                    haloSize = 156.dp,
                    haloInnerColor = haloInner,
                )
                // The fixed-height spacers between items keep their sizes. Only the two weighted
                // spacers absorb any change in screen height.
                Spacer(modifier = Modifier.height(28.dp))
                Text(
                    text = companionString(R.string.pairing_title),
                    color = ink,
                    fontSize = 36.sp,
                    fontFamily = kuaiLe,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = companionString(R.string.pairing_subtitle),
                    color = inkSoft,
                    fontSize = 16.sp,
                    fontFamily = bodySans,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(32.dp))
                // The 18dp horizontal padding here adds to the column's own 48dp, so the digits
                // are inset 66dp from each edge.
                PairingDigits(
                    code = pairingCode,
                    size = 72.dp,
                    fontSize = 36.sp,
                    spacing = 14.dp,
                    modifier = Modifier.padding(horizontal = 18.dp),
                )
                Spacer(modifier = Modifier.height(18.dp))
                Text(
                    text = companionString(R.string.pairing_hint),
                    color = inkSoft,
                    fontSize = 15.sp,
                    fontFamily = bodySans,
                    textAlign = TextAlign.Center,
                )
                // If the content is taller than the column, the weighted spacers get no height and
                // the content starts right at the top padding.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
