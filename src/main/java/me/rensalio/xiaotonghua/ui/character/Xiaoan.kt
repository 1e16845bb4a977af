package me.rensalio.xiaotonghua.ui.character

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.copy.LocalCompanionName
import me.rensalio.xiaotonghua.ui.theme.Blush
import me.rensalio.xiaotonghua.ui.theme.HaloInner

/** What the companion is doing; screens pick the figure's mood from the call state. */
enum class XiaoanMood { Idle, Listening, Speaking, Ringing, Bye }

/** The companion figure on its own. */
@Composable
fun XiaoanPortrait(mood: XiaoanMood, size: Dp, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.xiaoan),
        contentDescription = LocalCompanionName.current,
        // Saying goodbye, the figure fades a little.
        modifier = modifier.size(size).alpha(if (mood == XiaoanMood.Bye) 0.8f else 1f),
    )
}

/**
 * The companion in front of a round halo: an outer disc of [size] in [haloColor], an inner disc
 * of [haloSize] in [haloInnerColor], and the figure at [portraitSize] on top.
 */
@Composable
fun XiaoanWithHalo(
    mood: XiaoanMood,
    size: Dp,
    portraitSize: Dp,
    modifier: Modifier = Modifier,
    haloColor: Color = Blush,
    haloSize: Dp = size,
    haloInnerColor: Color = HaloInner,
) {
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Box(Modifier.size(size).background(haloColor, CircleShape))
        Box(Modifier.size(haloSize).background(haloInnerColor, CircleShape))
        XiaoanPortrait(mood, portraitSize)
    }
}
