/*
 * Builds the watch pairing screen. It picks a palette once, draws the WatchFace background with
 * it, and stacks Xiaoan, a title, the pairing code digits and a hint in a horizontally centred
 * column. The palette's `ink` and `muted` colours tint the two texts, so they change together with
 * the sky.
 */
package me.rensalio.xiaotonghua.ui.watch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalTime
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.pairing.PairingDigits
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.kuaiLe

/// 手表配对界面:表盘背景上显示小安、标题、配对码和配对提示。
/// `modifier` 作用于小安,配色在首次组合时按当前小时确定。
@Composable
fun WatchPairingScreen(
    pairingCode: String,
    modifier: Modifier = Modifier
) {
    // `remember` fixes the palette for as long as this composition lives, so crossing 19:00 or
    // 07:00 while the screen is open does not switch colours. For example, a screen opened at
    // 18:59 keeps the day palette. Because `timeUp` is left at its default of false, only the
    // plain day or night palette can appear here.
    val palette = remember { watchPalette(isWatchNight(LocalTime.now().hour)) }
    WatchFace(palette) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 16.dp, top = 28.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This spacer and the weighted one at the bottom split the leftover height equally,
            // which centres the block vertically inside the 28dp top padding.
            Spacer(Modifier.weight(1f))

            // The caller's `modifier` applies only to Xiaoan. It does not apply to the column or
            // the texts.
            WatchXiaoan(
                XiaoanMood.Idle,
                64.dp,
                120.dp,
                modifier = modifier
            )
            Spacer(Modifier.height(8.dp))
            // The title colour follows the palette: `card` at night and `ink` by day.
            Text(
                text = companionString(R.string.pairing_title),
                color = palette.ink,
                fontSize = 20.sp,
                fontFamily = kuaiLe,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(12.dp))
            PairingDigits(
                code = pairingCode,
                size = 48.dp,
                fontSize = 22.sp,
                cornerRadius = 8.dp,
                spacing = 12.dp
            )
            // The hint uses the palette's `muted` colour at 11sp, so it is set back from the 20sp
            // title.
            Spacer(Modifier.height(10.dp))
            Text(
                text = companionString(R.string.pairing_hint_watch),
                color = palette.muted,
                fontSize = 11.sp,
                fontFamily = bodySans,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.weight(1f))
        }
    }
}
