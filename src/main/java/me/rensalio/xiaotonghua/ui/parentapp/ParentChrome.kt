/*
 * Shared parent-side chrome: a two-label tab row whose highlight follows a single boolean, and a
 * full-width pill button that shows and acts on its enabled state. Both draw text in the body sans
 * font at 16 sp on theme colours, and callers own the selection and enabled flags and pass click
 * lambdas that run through penClick.
 */
package me.rensalio.xiaotonghua.ui.parentapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.card
import me.rensalio.xiaotonghua.ui.theme.cream
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.leaf

@Composable
internal fun ParentTabs(
    manageSelected: Boolean,
    onToday: () -> Unit,
    onManage: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(cream)
            .padding(horizontal = 24.dp, vertical = 12.dp),
    ) {
        // The two labels swap colours from one flag: with manageSelected false, Today is leaf and
        // Manage is inkSoft, and true reverses them. weight(1f) lets Today take the leftover
        // width, which pushes Manage to the row's end.
        Text(
            companionString(R.string.parent_tab_today),
            color = if (manageSelected) inkSoft else leaf,
            fontFamily = bodySans,
            fontSize = 16.sp,
            modifier = Modifier.weight(1f).penClick(onToday),
        )
        Text(
            companionString(R.string.parent_tab_manage),
            color = if (manageSelected) leaf else inkSoft,
            fontFamily = bodySans,
            fontSize = 16.sp,
            modifier = Modifier.penClick(onManage),
        )
    }
}

@Composable
internal fun ParentPrimaryButton(
    text: String,
    enabled: Boolean,
    color: Color,
    onClick: () -> Unit,
) {
    // Height 52 dp with corner radius 26 dp, half the height, gives fully round ends. When
    // disabled, the fill drops to 40% alpha and no click modifier is added, so taps do nothing.
    Box(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(if (enabled) color else color.copy(alpha = 0.4f))
            .then(if (enabled) Modifier.penClick(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = card,
            fontFamily = bodySans,
            fontSize = 16.sp,
        )
    }
}
