/*
 * Shows full-screen notices made of a character figure, a title, a body line and one OK pill whose
 * tap calls the caller's onOk. EmptyCreditsScreen picks a watch, tablet or phone layout for the
 * empty-credits text. QuietHoursScreen passes its quiet-hours strings to GateMessageScreen, which
 * has only a watch layout and a phone-column layout. Every layout ends in the shared OkChip, so
 * the caller decides what OK does. Watch layouts take their palette from the local hour once, on
 * first composition.
 */
package me.rensalio.xiaotonghua.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanWithHalo
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.form.FormFactor
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.layout.TabletCanvas
import me.rensalio.xiaotonghua.ui.theme.blush
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.card
import me.rensalio.xiaotonghua.ui.theme.cream
import me.rensalio.xiaotonghua.ui.theme.haloInner
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.kuaiLe
import me.rensalio.xiaotonghua.ui.theme.line
import me.rensalio.xiaotonghua.ui.watch.WatchFace
import me.rensalio.xiaotonghua.ui.watch.isWatchNight
import me.rensalio.xiaotonghua.ui.watch.watchPalette
import me.rensalio.xiaotonghua.ui.watch.WatchXiaoan

/**
 * Watch is tested before tablet, so a device for which both checks return true gets the watch
 * layout. A device that matches neither falls through to the phone layout.
 */
@Composable
fun EmptyCreditsScreen(onOk: () -> Unit) {
    if (FormFactor.isWatch()) WatchEmptyCredits(onOk)
    else if (FormFactor.isTablet()) TabletEmptyCredits(onOk)
    else PhoneEmptyCredits(onOk)
}

/**
 * There is no tablet branch on this path: GateMessageScreen sends every non-watch device, tablets
 * included, to the phone-column layout.
 */
@Composable
fun QuietHoursScreen(onOk: () -> Unit) {
    GateMessageScreen(
        title = companionString(R.string.quiet_hours_title),
        body = companionString(R.string.quiet_hours_body),
        onOk = onOk,
    )
}

/**
 * Laid out top-down from a fixed 48dp gap inside PhoneColumn. Its title size of 26sp sits between
 * the 18sp watch and 36sp tablet versions.
 */
@Composable
private fun PhoneEmptyCredits(onOk: () -> Unit) {
    PhoneColumn {
        Spacer(Modifier.height(48.dp))
        XiaoanWithHalo(
            XiaoanMood.Bye, 180.dp, 110.dp,
            haloColor = blush, haloSize = 140.dp, haloInnerColor = haloInner,
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = companionString(R.string.empty_credits_title),
            color = ink, fontSize = 26.sp, fontFamily = kuaiLe, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = companionString(R.string.empty_credits_body),
            color = inkSoft, fontSize = 15.sp, fontFamily = bodySans, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(28.dp))
        OkChip(onOk)
    }
}

@Composable
private fun TabletEmptyCredits(onOk: () -> Unit) {
    TabletCanvas(color = cream) {
        Column(
            modifier = Modifier.fillMaxSize().padding(80.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This weighted spacer and the one after OkChip take equal shares of the leftover
            // height, so the figure, texts and button stay centred as one block inside the 80dp
            // padding.
            Spacer(Modifier.weight(1f))
            XiaoanWithHalo(
                XiaoanMood.Bye, 220.dp, 140.dp,
                haloColor = blush, haloSize = 170.dp, haloInnerColor = haloInner,
            )
            Spacer(Modifier.height(24.dp))
            Text(
                text = companionString(R.string.empty_credits_title),
                color = ink, fontSize = 36.sp, fontFamily = kuaiLe,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = companionString(R.string.empty_credits_body),
                color = inkSoft, fontSize = 18.sp, fontFamily = bodySans,
            )
            Spacer(Modifier.height(28.dp))
            OkChip(onOk)
            Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
private fun WatchEmptyCredits(onOk: () -> Unit) {
    // remember has no keys, so the hour is read only when this screen first enters composition. If
    // it stays shown across the night boundary, the palette keeps its first value until the screen
    // leaves composition and returns.
    val palette = remember {
        val hour = java.time.LocalTime.now().hour
        watchPalette(isWatchNight(hour))
    }
    WatchFace(palette) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 18.dp, top = 28.dp, end = 18.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Unlike the tablet layout, the second weighted spacer sits before OkChip rather than
            // after it. Leftover height is therefore split around the figure and texts, and the
            // button rests against the bottom padding.
            Spacer(Modifier.weight(1f))
            WatchXiaoan(XiaoanMood.Bye, 64.dp, 120.dp)
            Spacer(Modifier.height(8.dp))
            Text(
                text = companionString(R.string.empty_credits_title),
                color = palette.ink, fontSize = 18.sp, fontFamily = kuaiLe, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = companionString(R.string.empty_credits_body),
                color = palette.muted, fontSize = 12.sp, fontFamily = bodySans, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.weight(1f))
            OkChip(onOk)
        }
    }
}

@Composable
internal fun GateMessageScreen(title: String, body: String, onOk: () -> Unit) {
    // The watch branch mirrors WatchEmptyCredits but uses the Idle mood, an even 20dp padding and
    // 110dp as the second figure size. Its palette is likewise fixed at first composition.
    if (FormFactor.isWatch()) {
        val palette = remember {
            val hour = java.time.LocalTime.now().hour
            watchPalette(isWatchNight(hour))
        }
        WatchFace(palette) {
            Column(
                modifier = Modifier.fillMaxSize().padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.weight(1f))
                WatchXiaoan(XiaoanMood.Idle, 64.dp, 110.dp)
                Spacer(Modifier.height(10.dp))
                Text(
                    text = title,
                    color = palette.ink, fontSize = 18.sp, fontFamily = kuaiLe, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = body,
                    color = palette.muted, fontSize = 12.sp, fontFamily = bodySans, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.weight(1f))
                OkChip(onOk)
            }
        }
    } else {
        PhoneColumn {
            // The 64dp top gap here, against 48dp in PhoneEmptyCredits, starts gate messages lower
            // on the same column layout.
            Spacer(Modifier.height(64.dp))
            XiaoanWithHalo(
                XiaoanMood.Idle, 180.dp, 110.dp,
                haloColor = blush, haloSize = 140.dp, haloInnerColor = haloInner,
            )
            Spacer(Modifier.height(24.dp))
            Text(title, color = ink, fontSize = 26.sp, fontFamily = kuaiLe, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text(body, color = inkSoft, fontSize = 15.sp, fontFamily = bodySans, textAlign = TextAlign.Center)
            Spacer(Modifier.height(28.dp))
            OkChip(onOk)
        }
    }
}

@Composable
private fun OkChip(onOk: () -> Unit) {
    // clip comes before background so the card colour fills only the rounded shape. A 24dp corner
    // on a 48dp-high box gives fully round ends, and the border repeats that shape so it traces
    // the same outline. penClick is attached to the whole box, not just the label.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(card)
            .border(1.dp, line, RoundedCornerShape(24.dp))
            .penClick(onOk),
        contentAlignment = Alignment.Center,
    ) {
        // The label always uses the empty_credits_ok string, so the quiet-hours gate shows the
        // same OK text as the empty-credits screen.
        Text(
            text = companionString(R.string.empty_credits_ok),
            color = ink, fontSize = 16.sp, fontFamily = bodySans,
        )
    }
}
