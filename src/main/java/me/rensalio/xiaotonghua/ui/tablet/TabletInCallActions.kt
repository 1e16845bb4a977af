/*
 * Draws the tablet in-call action row: a keyboard pill that calls onSwitchToText, then a coral
 * hang-up pill that calls onHangup. The class takes the call status and both callbacks at
 * construction, and its invoke operator, an extension on BoxScope, emits the row when called
 * inside a Box. Both pills take taps through penClick and get their labels from companionString.
 */
package me.rensalio.xiaotonghua.ui.tablet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.call.CallState
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.theme.card
import me.rensalio.xiaotonghua.ui.theme.coralDeep
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.kuaiLe
import me.rensalio.xiaotonghua.ui.theme.line
import me.rensalio.xiaotonghua.ui.theme.bodySans

/** 触屏键盘输入入口与挂断按钮。
 *
 * 连接中或失败时只显示挂断（连接中显示为取消）。 */
internal class TabletInCallActions(
    private val failed: CallState.Failed?,
    private val connecting: Boolean,
    private val onSwitchToText: () -> Unit,
    private val onHangup: () -> Unit,
) {
/**
 * Because invoke needs a BoxScope receiver, it can only be called from within a Box's content.
 */
@Composable
operator fun BoxScope.invoke() {
    // systemGestureExclusion asks the system not to treat swipes over this row's bounds as system
    // gestures, so touches near a screen edge reach the buttons.
    Row(
        Modifier.systemGestureExclusion(),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The keyboard pill needs both conditions: with connecting true it stays hidden even when
        // failed is null.
        if (failed == null && !connecting) {
            // clip comes before background and penClick so the fill and the tap area follow the
            // rounded shape, and padding comes after penClick so the padded area also responds.
            Row(
                Modifier
                    .clip(RoundedCornerShape(44.dp))
                    .background(card)
                    .border(2.dp, line, RoundedCornerShape(44.dp))
                    .penClick(onSwitchToText)
                    .padding(horizontal = 28.dp, vertical = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.Keyboard, null,
                    Modifier.size(30.dp), tint = ink,
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    companionString(R.string.tablet_switch_text), color = ink,
                    fontSize = 24.sp, fontFamily = bodySans,
                )
            }
        }
        // The hang-up pill has no condition and is drawn in every state.
        Row(
            Modifier
                .clip(RoundedCornerShape(52.dp))
                .background(coralDeep)
                .penClick(onHangup)
                .padding(horizontal = 40.dp, vertical = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.CallEnd, null, Modifier.size(34.dp),
                tint = card,
            )
            Spacer(Modifier.width(14.dp))
            // In every state the tap calls the same onHangup; only the label changes, to the
            // cancel string while connecting and to the hang-up string otherwise, failure
            // included.
            Text(
                companionString(
                    if (connecting) R.string.connecting_cancel else R.string.tablet_hangup,
                ),
                color = card, fontSize = 30.sp, fontFamily = kuaiLe,
            )
        }
    }
}
}
