package me.rensalio.xiaotonghua.ui.watch

import androidx.compose.ui.graphics.Color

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
