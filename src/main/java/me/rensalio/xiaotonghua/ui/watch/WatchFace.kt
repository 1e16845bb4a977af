/*
 * Draws one watch screen: a vertical sky gradient, scattered static sparkles, the caller's content
 * and a battery icon pinned to the top end. WatchFace stacks these in that order, so the sparkles
 * sit behind the content and the battery sits above it. WatchXiaoan places the portrait over a
 * radial glow whose colour follows the mood. The battery percentage is read once and then cached
 * per Context.
 */
package me.rensalio.xiaotonghua.ui.watch

import android.content.Context
import android.os.BatteryManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.outlined.BatteryStd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanPortrait
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.layout.WatchCanvas
import me.rensalio.xiaotonghua.ui.theme.watchListenGlow
import me.rensalio.xiaotonghua.ui.theme.watchSpeakGlow

/** 一屏表盘：渐变天空底 + 散落星光 + 内容 + 右上角电量。 */
@Composable
fun WatchFace(palette: WatchPalette, content: @Composable BoxScope.() -> Unit) {
    WatchCanvas(Modifier, palette.skyTop) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(palette.skyTop, palette.skyBottom))),
            contentAlignment = Alignment.TopStart,
        ) {
            // Later children of the Box draw on top, so keep the sparkles first and the battery
            // last.
            WatchSparkles(palette)
            content()
            WatchBattery(palette, modifier = Modifier.align(Alignment.TopEnd).padding(top = 14.dp, end = 14.dp))
        }
    }
}

/** 小安立绘 + 它身后随情绪变色的底光。 */
@Composable
fun WatchXiaoan(
    mood: XiaoanMood,
    portraitSize: Dp = 72.dp,
    size: Dp = 150.dp,
    modifier: Modifier = Modifier,
) {
    // Listening and Ringing share one glow, and every other mood falls through to the translucent
    // white.
    val glow = when (mood) {
        XiaoanMood.Listening, XiaoanMood.Ringing -> watchListenGlow
        XiaoanMood.Speaking -> watchSpeakGlow
        else -> paletteSoftWhite()          // 闲着：一圈半透明的白色光晕
    }
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        // The glow circle fills the whole size box, 150dp by default, while the portrait is 72dp,
        // so the fade stays visible around it.
        Box(Modifier.size(size).drawBehind {
            // The gradient runs from full glow colour at the centre to fully transparent at the
            // circle's edge, giving a soft halo with no hard rim.
            drawCircle(brush = Brush.radialGradient(listOf(glow, glow.copy(alpha = 0f))))
        })
        XiaoanPortrait(mood = mood, size = portraitSize)
    }
}

/**
 * The alpha byte is 0x55, which is 85 of 255, or about one third opaque.
 */
private fun paletteSoftWhite(): Color = Color(0x55FFFFFF)

/** 天空底上的星：白夜铺几颗小星点，白昼只在两角放小星花。 */
@Composable
private fun WatchSparkles(palette: WatchPalette) {
    if (palette.night) {
        // 白夜：铺一片静止的小星点，再加一朵星花。
        val dots = listOf(Triple(28, 86, 3), Triple(54, 210, 2), Triple(268, 120, 2), Triple(292, 48, 3), Triple(88, 300, 2))
        // Each triple is the x offset, the y offset and the dot diameter, all in dp, measured from
        // the top-start corner.
        for ((x, y, s) in dots) {
            Box(Modifier.offset(x.dp, y.dp).size(s.dp).background(palette.sparkleSoft.copy(alpha = 0.55f), CircleShape))
        }
        Icon(Icons.Filled.AutoAwesome, null, Modifier.offset(252.dp, 18.dp).size(14.dp), tint = palette.sparkle)
    } else {
        // 白昼：只在两角各放一朵小星花。
        Icon(Icons.Filled.AutoAwesome, null, Modifier.offset(236.dp, 18.dp).size(16.dp), tint = palette.sparkle)
        Icon(Icons.Filled.AutoAwesome, null, Modifier.offset(22.dp, 168.dp).size(12.dp), tint = palette.sparkleSoft.copy(alpha = 0.7f))
    }
}

/** 右上角电池图标（按 palette.muted 染色，描述里带电量百分比）。 */
@Composable
private fun WatchBattery(palette: WatchPalette, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // The value is keyed only on ctx, so the shown percentage does not update while this stays
    // composed with the same Context.
    val pct = remember(ctx) { batteryPercent(ctx) }
    Icon(
        Icons.Outlined.BatteryStd,
        companionString(R.string.watch_battery_cd, pct),
        modifier = modifier.size(18.dp),
        tint = palette.muted,
    )
}

/**
 * Falls back to 0 when the battery service is missing or is not a BatteryManager.
 */
private fun batteryPercent(context: Context): Int =
    (context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
        ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0
