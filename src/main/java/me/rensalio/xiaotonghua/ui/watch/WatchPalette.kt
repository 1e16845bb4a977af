/*
 * Supplies the colour sets for watch screens and two small date and time helpers. `watchPalette`
 * picks one of four sky and text combinations from the `night` and `timeUp` flags. `isWatchNight`
 * supplies the default for `night` by counting hours 19 to 23 and 0 to 6 as night: hour 18 and
 * hour 7 give false, while hour 19 and hour 0 give true.
 */
package me.rensalio.xiaotonghua.ui.watch

import androidx.compose.ui.graphics.Color
import java.time.LocalTime
import me.rensalio.xiaotonghua.ui.theme.card
import me.rensalio.xiaotonghua.ui.theme.deepNightBottom
import me.rensalio.xiaotonghua.ui.theme.deepNightTop
import me.rensalio.xiaotonghua.ui.theme.duskBottom
import me.rensalio.xiaotonghua.ui.theme.duskTop
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.nightSkyBottom
import me.rensalio.xiaotonghua.ui.theme.nightSkyMuted
import me.rensalio.xiaotonghua.ui.theme.nightSkyTop
import me.rensalio.xiaotonghua.ui.theme.skyBottom
import me.rensalio.xiaotonghua.ui.theme.skyMuted
import me.rensalio.xiaotonghua.ui.theme.skyTop
import me.rensalio.xiaotonghua.ui.theme.sparkleBlue
import me.rensalio.xiaotonghua.ui.theme.sparkleGold

/// 手表界面配色。由 `watchPalette(night, timeUp)` 按昼夜与是否到点选取。
data class WatchPalette(
    val night: Boolean,
    val skyTop: Color,
    val skyBottom: Color,
    val ink: Color,
    val muted: Color,
    val sparkle: Color,
    val sparkleSoft: Color
)

/**
 * `watchWeekday` indexes this array with the ISO day minus one, so Monday must stay first.
 */
private val Weekdays = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

/// 按昼夜与是否到点选调色板;昼夜默认按当前小时判断。
fun watchPalette(
    night: Boolean = isWatchNight(LocalTime.now().hour),
    timeUp: Boolean = false
): WatchPalette {
    /**
     * Branch order matters. The `timeUp && night` case must come before the bare `timeUp` and
     * `night` cases, or either one would capture it. For example, `timeUp=true` with `night=true`
     * yields the deep-night sky.
     */
    return when {
        timeUp && night -> WatchPalette(
            night = true,
            skyTop = deepNightTop,
            skyBottom = deepNightBottom,
            ink = card,
            muted = nightSkyMuted,
            sparkle = sparkleGold,
            sparkleSoft = sparkleBlue
        )
        // When time is up by day, the dusk sky is used while the day text colours are kept.
        timeUp -> WatchPalette(
            night = false,
            skyTop = duskTop,
            skyBottom = duskBottom,
            ink = ink,
            muted = skyMuted,
            sparkle = sparkleGold,
            sparkleSoft = sparkleBlue
        )
        // At night the text `ink` switches to `card`. All four palettes share the same sparkle
        // colours.
        night -> WatchPalette(
            night = true,
            skyTop = nightSkyTop,
            skyBottom = nightSkyBottom,
            ink = card,
            muted = nightSkyMuted,
            sparkle = sparkleGold,
            sparkleSoft = sparkleBlue
        )
        else -> WatchPalette(
            night = false,
            skyTop = skyTop,
            skyBottom = skyBottom,
            ink = ink,
            muted = skyMuted,
            sparkle = sparkleGold,
            sparkleSoft = sparkleBlue
        )
    }
}

/// ISO 周一=1..周日=7 → 中文星期。
fun watchWeekday(isoDay: Int): String {
    // Out-of-range input is clamped rather than thrown: 0 or less gives 周一, and 8 or more gives
    // 周日. For example, 3 maps to index 2, which is 周三.
    return Weekdays[(isoDay - 1).coerceIn(0, 6)]
}

/// 夜间判定:19:00–06:59 → true。
fun isWatchNight(hour: Int): Boolean = hour >= 19 || hour < 7
