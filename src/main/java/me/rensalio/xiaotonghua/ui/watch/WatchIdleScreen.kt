/*
 * Draws the watch's idle face inside WatchFace: an optional time and weekday line, 小安 centred
 * between two weighted spacers, and the call button at the bottom. Both the clock text and the day
 * or night palette come from a single LocalDateTime taken at entry and are never refreshed, so
 * they stay as they were until the screen leaves composition.
 */
package me.rensalio.xiaotonghua.ui.watch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.components.PenCircleButton
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.pairing.debugHoldToPair
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.card
import me.rensalio.xiaotonghua.ui.theme.leaf

/**
 * The watch's idle face: 小安 and a call button. [mode] 0 shows the time and weekday above her;
 * any other mode shows her alone. Holding her long is the debug way to the parent pairing.
 */
@Composable
fun WatchIdleScreen(mode: Int, onCall: () -> Unit, onParentPair: () -> Unit) {
    // Read once at first composition, as the other watch faces do.
    val now = remember { LocalDateTime.now() }
    // The palette is remembered from the same hour, so a face opened by day keeps the day palette
    // even after the night hour begins.
    val palette = remember { watchPalette(isWatchNight(now.hour)) }
    WatchFace(palette) {
        Column(
            modifier = Modifier.fillMaxSize().padding(start = 16.dp, top = 28.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (mode == 0) {
                // The time is formatted as 24-hour HH:mm, for example 07:05. The weekday comes
                // from dayOfWeek.value, which java.time numbers from 1 for Monday to 7 for Sunday.
                Text(
                    companionString(
                        R.string.watch_idle_meta,
                        now.format(DateTimeFormatter.ofPattern("HH:mm")),
                        watchWeekday(now.dayOfWeek.value),
                    ),
                    color = palette.muted,
                    fontSize = 13.sp,
                    fontFamily = bodySans,
                )
            }
            // The two weight(1f) spacers split the leftover height equally, so 小安 stays midway
            // between whatever is above her and the button.
            Spacer(Modifier.weight(1f))
            // Only a long hold, through debugHoldToPair, reaches onParentPair.
            WatchXiaoan(XiaoanMood.Idle, 72.dp, 130.dp, modifier = Modifier.debugHoldToPair(onParentPair))
            Spacer(Modifier.weight(1f))
            // The icon's description is the call string, so screen readers announce the button by
            // it.
            PenCircleButton(size = 56.dp, color = leaf, onClick = onCall) {
                Icon(Icons.Filled.Call, companionString(R.string.call_xiaoan), Modifier.size(26.dp), tint = card)
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}
