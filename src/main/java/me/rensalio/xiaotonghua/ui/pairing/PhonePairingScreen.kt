/*
 * Builds a non-scrolling phone screen that shows the companion character, a title, a subtitle, the
 * pairing code and a hint, stacked vertically with fixed spacers. The only data input is
 * `pairingCode`, which goes unchanged to `PairingDigits`.
 */
package me.rensalio.xiaotonghua.ui.pairing

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanWithHalo
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.blush
import me.rensalio.xiaotonghua.ui.theme.haloInner
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.kuaiLe

@Composable
fun PhonePairingScreen(
    pairingCode: String,
    modifier: Modifier = Modifier,
) {
    PhoneColumn(scrollable = false) {
        Spacer(Modifier.height(48.dp))
        // The caller's `modifier` is given to the character here, not to `PhoneColumn`, so it
        // affects only this element.
        XiaoanWithHalo(mood = XiaoanMood.Idle, size = 180.dp, 110.dp, modifier, blush, 140.dp, haloInner)
        Spacer(Modifier.height(28.dp))
        // All three texts come from string resources through `companionString` and are centered.
        Text(
            companionString(R.string.pairing_title),
            color = ink,
            fontSize = 28.sp,
            fontFamily = kuaiLe,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            companionString(R.string.pairing_subtitle),
            color = inkSoft,
            fontSize = 14.sp,
            fontFamily = bodySans,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
        Spacer(Modifier.height(28.dp))
        // Renders the code as digit tiles, each 64dp with 32sp text, 12dp apart and with 16dp
        // corners.
        PairingDigits(code = pairingCode, size = 64.dp, fontSize = 32.sp, spacing = 12.dp, cornerRadius = 16.dp)
        Spacer(Modifier.height(16.dp))
        Text(
            companionString(R.string.pairing_hint),
            color = inkSoft,
            fontSize = 13.sp,
            fontFamily = bodySans,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 20.dp),
        )
        // Takes up whatever height is left below the hint, so the stack above stays at the top of
        // the screen.
        Spacer(Modifier.weight(1f))
    }
}
