/*
 * Lays out the landscape pairing screen inside an existing BoxScope: 小安 idle on a blush halo at
 * left, and at right a column with title, subtitle, the pairing code drawn by PairingDigits, and a
 * hint. Being an extension on BoxScope, it has to be called from inside a Box and draws no canvas
 * of its own. The right column starts at 640, the same as the in-call screen's text column.
 */
package me.rensalio.xiaotonghua.ui.tablet

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanWithHalo
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.layout.TabletPlaced
import me.rensalio.xiaotonghua.ui.pairing.PairingDigits
import me.rensalio.xiaotonghua.ui.theme.blush
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.haloInner
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.kuaiLe

/** Landscape pairing on the 1280×800 canvas: 小安 on the left, the code and hints on the right. */
@Composable
fun BoxScope.TabletPairingScreenCanvas(pairingCode: String, modifier: Modifier = Modifier) {
    // The caller's modifier is applied to the character here, not to the text column.
    TabletPlaced(140, 200) {
        XiaoanWithHalo(
            mood = XiaoanMood.Idle,
            size = 400.dp,
            portraitSize = 248.dp,
            modifier = modifier,
            haloColor = blush,
            haloSize = 312.dp,
            haloInnerColor = haloInner,
        )
    }
    TabletPlaced(640, 220) {
        Column {
            Text(companionString(R.string.pairing_title), color = ink, fontSize = 44.sp, fontFamily = kuaiLe)
            Spacer(Modifier.height(12.dp))
            Text(companionString(R.string.pairing_subtitle), color = inkSoft, fontSize = 20.sp, fontFamily = bodySans)
            Spacer(Modifier.height(40.dp))
            // The code string is handed to PairingDigits unchanged; only its size, font size and
            // spacing are set here.
            PairingDigits(code = pairingCode, size = 88.dp, fontSize = 44.sp, spacing = 18.dp)
            Spacer(Modifier.height(24.dp))
            // Only the hint is capped at 480 dp wide, so it wraps; the other texts keep their
            // natural width.
            Text(
                companionString(R.string.pairing_hint),
                color = inkSoft,
                fontSize = 18.sp,
                fontFamily = bodySans,
                modifier = Modifier.width(480.dp),
            )
        }
    }
}
