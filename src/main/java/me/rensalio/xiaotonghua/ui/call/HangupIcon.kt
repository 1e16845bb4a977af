package me.rensalio.xiaotonghua.ui.call

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.theme.Card

/** 挂断图标：紧凑布局为 26dp，否则 34dp。 */
internal fun HangupIcon(tight: Boolean): @Composable () -> Unit = {
    Icon(
        Icons.Filled.CallEnd,
        companionString(R.string.hangup),
        Modifier.size(if (tight) 26.dp else 34.dp),
        Card
    )
}
