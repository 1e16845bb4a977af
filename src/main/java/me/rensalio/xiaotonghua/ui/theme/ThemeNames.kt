package me.rensalio.xiaotonghua.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

// Most screens name the palette and type faces in camelCase; each name here is the same value as
// its PascalCase twin in Color.kt and Type.kt.
val bodySans: FontFamily = BodySans
val kuaiLe: FontFamily = KuaiLe
val cream: Color = Cream
val card: Color = Card
val ink: Color = Ink
val inkSoft: Color = InkSoft
val coral: Color = Coral
val coralDeep: Color = CoralDeep
val blush: Color = Blush
val sun: Color = Sun
val leaf: Color = Leaf
val leafDeep: Color = LeafDeep
val line: Color = Line
val sageSoft: Color = SageSoft
val landInk: Color = LandInk
val listenPill: Color = ListenPill
val haloInner: Color = HaloInner
val skyTop: Color = SkyTop
val skyBottom: Color = SkyBottom
val skyMuted: Color = SkyMuted
val nightSkyTop: Color = NightSkyTop
val nightSkyBottom: Color = NightSkyBottom
val nightSkyMuted: Color = NightSkyMuted
val duskTop: Color = DuskTop
val duskBottom: Color = DuskBottom
val deepNightTop: Color = DeepNightTop
val deepNightBottom: Color = DeepNightBottom
val sparkleGold: Color = SparkleGold
val sparkleBlue: Color = SparkleBlue
val watchSpeakGlow: Color = WatchSpeakGlow
val watchListenGlow: Color = WatchListenGlow
val timeUpInk: Color = TimeUpInk

/** Tablet ink: the deep brush ink for titles, the lighter one for hints. */
val InkQiantu = Color(0xFF3B2A20)
val InkYouran = Color(0xFF7A6152)
