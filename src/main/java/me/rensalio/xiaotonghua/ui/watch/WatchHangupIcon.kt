package me.rensalio.xiaotonghua.ui.watch

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.theme.Card

// 挂断按钮里的关闭图标
internal val hangupIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        contentDescription = companionString(R.string.hangup),
        modifier = Modifier.size(18.dp),
        tint = Card,
    )
}
