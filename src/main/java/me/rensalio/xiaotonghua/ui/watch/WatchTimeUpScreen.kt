/*
 * Shows the watch's time-up screen and funnels every way of leaving it into the single `onConfirm`
 * callback. On first composition it checks the current hour once to decide between night and day.
 * That flag picks the time-up palette passed to `WatchFace`, the sun or moon icon and the title
 * colour. Both values are cached, so the look does not change while the screen stays up.
 * Fixed-height companion art sits at the top and the OK pill at the bottom, with the text block
 * placed between them.
 */
package me.rensalio.xiaotonghua.ui.watch

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.WavingHand
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalTime

import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.kuaiLe
import me.rensalio.xiaotonghua.ui.theme.sparkleGold
import me.rensalio.xiaotonghua.ui.theme.sun
import me.rensalio.xiaotonghua.ui.theme.timeUpInk

/**
 * Time-up screen for the watch. Both the back gesture and the OK button call
 * [onConfirm].
 *
 * Layout: the companion resting (Bye) with a sun or moon icon depending on the
 * time of day and a small Kuaile "Zzz" to her side. Under it a centered timeup
 * title and body, and a single pill OK button.
 */
@Composable
fun WatchTimeUpScreen(onConfirm: () -> Unit) {
    // Without this handler, a back gesture would go to whatever handler or activity default is
    // next in line, so the screen could close without the caller's confirm logic running.
    BackHandler(onBack = onConfirm)
    // `remember` without keys runs this only once per composition lifetime. If the screen opens at
    // hour 23, `isWatchNight(23)` is the only check made, and the icon and colours stay as they
    // are even if the clock crosses into day while it is shown.
    val night = remember { isWatchNight(LocalTime.now().hour) }
    // Built from the cached `night` flag, so it is fixed for the same lifetime and shares the same
    // choice as the icon and title colour.
    val palette = remember { watchPalette(night, timeUp = true) }

    WatchFace(palette = palette) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 20.dp, end = 20.dp, top = 28.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Resting companion, with a moon icon at night and a sun icon by day.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The icon, the companion and the "Zzz" all stack inside the same 120dp box, so
                // the companion, declared next, is drawn over this corner icon wherever they
                // overlap.
                Icon(
                    imageVector = if (night) Icons.Filled.NightsStay else Icons.Filled.WbSunny,
                    contentDescription = null,
                    tint = sparkleGold,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 8.dp, top = 8.dp)
                        .size(22.dp),
                )

                // Its outer size matches the box height, so the companion fills the box vertically
                // while the smaller 72dp portrait sits inside it.
                WatchXiaoan(
                    mood = XiaoanMood.Bye,
                    portraitSize = 72.dp,
                    size = 120.dp,
                )

                // Sleeping "Zzz" sketched to the side while she rests.
                Text(
                    text = "Zzz",
                    color = sparkleGold,
                    fontFamily = kuaiLe,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 10.dp, end = 36.dp)
                        .rotate(18f)
                        .offset(x = 4.dp, y = 8.dp),
                )
            }

            // This weight and the one below the body share the leftover height equally, which
            // centres the title and body between the companion box and the button.
            Spacer(Modifier.weight(1f))

            // The title's colour depends on `night`: at night it uses the palette's ink, by day
            // the fixed `timeUpInk`.
            Text(
                text = companionString(R.string.watch_timeup_title),
                color = if (night) palette.ink else timeUpInk,
                fontFamily = kuaiLe,
                fontSize = 22.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            // Unlike the title, the body always takes its colour from the palette, whatever the
            // time of day.
            Text(
                text = companionString(R.string.watch_timeup_body),
                color = palette.muted,
                fontFamily = bodySans,
                fontSize = 11.sp,
                lineHeight = 16.sp,
                textAlign = TextAlign.Center,
            )

            // This is the matching half of the equal split above, and it pushes the pill to the
            // bottom padding.
            Spacer(Modifier.weight(1f))

            // Lone pill OK.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(sun)
                    .penClick(onClick = onConfirm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // The icon and label use the fixed `ink` rather than the palette, because the
                // `sun` background behind them is the same by night and by day.
                Icon(
                    imageVector = Icons.Filled.WavingHand,
                    contentDescription = null,
                    tint = ink,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = companionString(R.string.watch_timeup_ok),
                    color = ink,
                    fontFamily = bodySans,
                    fontSize = 15.sp,
                )
            }
        }
    }
}
