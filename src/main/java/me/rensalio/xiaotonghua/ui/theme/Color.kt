/*
 * Defines the app's fixed palette as top-level Compose Color constants in 0xAARRGGBB form. They
 * are grouped into the base warm theme, the stage scene, day and night skies, transition glows and
 * the watch screen. Screens import these vals directly, so a change here reaches every use.
 * WatchBubble refers to Card rather than repeating its value.
 */
package me.rensalio.xiaotonghua.ui.theme

import androidx.compose.ui.graphics.Color

// 暖色基础色板——不要用系统文本的灰
val Cream = Color(0xFFFFF6EB)
val Bg = Color(0xFFFBF6EE)
val Card = Color(0xFFFFFFFF)
val Ink = Color(0xFF4A3428)
val InkSoft = Color(0xFF9A8172)
val InkMuted = Color(0xFF8C7F6E)
val Coral = Color(0xFFFF7A59)
val CoralDeep = Color(0xFFE85C3A)
/**
 * Holds the same value as CoralDeep and Hangup, but as a separate val, so editing one leaves the
 * others unchanged.
 */
val CoralPressed = Color(0xFFE85C3A) // 主按钮按下态
val Blush = Color(0xFFFFE0CF)
/**
 * Repeats Blush's value as its own constant, not a reference to Blush.
 */
val Peach = Color(0xFFFFE0CF)
val Sun = Color(0xFFFFC95C)
val Leaf = Color(0xFF58B368)
val LeafDeep = Color(0xFF3F9150)
val Line = Color(0xFFF1E3D2)
val Night = Color(0xFF3A2C33)
val NightSoft = Color(0xFF5B4650)
val Hangup = Color(0xFFE85C3A)
val Sage = Color(0xFF7C9A7E)
val SageSoft = Color(0xFFE9F0E6)
/**
 * Same value as Leaf, stored separately, so recolouring Leaf does not move Teal.
 */
val Teal = Color(0xFF58B368)
val Border = Color(0xFFE8DCC7)
val LandInk = Color(0xFF413A30)

// 舞台主色
val Accent = Color(0xFFD9713F)
val AccentDeep = Color(0xFFB85A2E)
val AccentSoft = Color(0xFFF7E4D2)
val Belly = Color(0xFFE85C3A)
val NightCream = Color(0xFFFDF3EA)
val NightMuted = Color(0xFFCBB4AA)
val ListenPill = Color(0xFFE5F4E7)

// 舞台场景装饰
val HillGreen = Color(0x2658B368)

// 舞台发光晕（日/夜共用）
val SunHalo = Color(0x33FFC95C)    // 0x33 ≈ 20%
val MoonHalo = Color(0x26FFC95C)   // 0x26 ≈ 15%

// 声波
val WaveOuter = Color(0x14FF7A59)
/**
 * The three wave rings share one base colour and differ only in alpha, which rises from outer to
 * inner (0x14, 0x22, 0x33).
 */
val WaveMid = Color(0x22FF7A59)
val WaveInner = Color(0x33FF7A59)

// 夜景
val NightHill = Color(0xFF2E2226)
val Star = Color(0x99FFF6EB)       // 0x99 ≈ 60%

// 关门态
val DoorHeart = Color(0xFF4A3841)

/** 页面级半透明 chip 底（白 @ 80%）。 */
val TimeChip = Color(0xCCFFFFFF)
val NightChip = Color(0x1AFFFFFF)  // 夜 chip 底（白 @ 10%）

/** 到点转场的金色与光晕。 */
val NightGold = Color(0xFFFFE9C9)
val HaloInner = Color(0xFFFFD2B8)

/** 白天天空渐变。 */
val SkyTop = Color(0xFFD8EBFF)
val SkyBottom = Color(0xFFF7FBFF)
val SkyMuted = Color(0xFF7A87A8)

/** 夜空渐变。 */
val NightSkyTop = Color(0xFF0C1430)
val NightSkyBottom = Color(0xFF25346C)
val NightSkyMuted = Color(0xFF9FABE0)

/** 欢送态天空与深夜天空。 */
val DuskTop = Color(0xFFFFDDB8)
val DuskBottom = Color(0xFFFFF6EB)
val DeepNightTop = Color(0xFF0A0F26)
val DeepNightBottom = Color(0xFF1C2247)

/** 梦模式闪烁星。 */
val SparkleGold = Color(0xFFFFB84D)
val SparkleBlue = Color(0xFFA8BEE0)

/** 看家表：聊天泡白底。 */
val WatchBubble = Card
/** 看家表说话态光晕。 */
val WatchSpeakGlow = Color(0x66FFC95C)
/** 看家表听你说态光晕。 */
val WatchListenGlow = Color(0x6658B368)

/** 到点提示文字色。 */
val TimeUpInk = Color(0xFFE85C3A)
