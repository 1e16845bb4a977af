/*
 * Renders a pairing code as a row of equal rounded tiles, one for each element that
 * PairingCode.digits returns, with each shown centered in coral text.
 */
package me.rensalio.xiaotonghua.ui.pairing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.parent.PairingCode
import me.rensalio.xiaotonghua.ui.theme.card
import me.rensalio.xiaotonghua.ui.theme.coralDeep
import me.rensalio.xiaotonghua.ui.theme.kuaiLe

/**
 * The size, font, gap and corner values apply to every tile alike.
 */
@Composable
fun PairingDigits(
    code: String,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
    fontSize: TextUnit = 26.sp,
    spacing: Dp = 10.dp,
    cornerRadius: Dp = 14.dp,
) {
    // spacedBy puts gaps only between tiles, so four tiles at the default 10 dp have three 10 dp
    // gaps.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clipping before the background keeps the card fill inside the rounded corners; if digits
        // returns nothing, the row stays empty.
        PairingCode.digits(code).forEach { digit ->
            Box(
                modifier =
                    Modifier
                        .size(size)
                        .clip(RoundedCornerShape(cornerRadius))
                        .background(card),
                contentAlignment = Alignment.Center,
            ) {
                // The Box's contentAlignment centers this text within the tile.
                Text(digit.toString(), color = coralDeep, fontSize = fontSize, fontFamily = kuaiLe)
            }
        }
    }
}
