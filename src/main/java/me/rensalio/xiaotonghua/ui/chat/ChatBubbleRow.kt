package me.rensalio.xiaotonghua.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.chat.TextChatBubble
import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.ui.theme.blush
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.card
import me.rensalio.xiaotonghua.ui.theme.ink

/** One chat line: the child's on the right on blush, the companion's on the left on white. */
@Composable
fun ChatBubbleRow(bubble: TextChatBubble) {
    val fromChild = bubble.role == ChatRole.User
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = if (fromChild) Arrangement.End else Arrangement.Start,
    ) {
        Text(
            bubble.text,
            color = ink,
            fontSize = 16.sp,
            fontFamily = bodySans,
            lineHeight = 24.sp,
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(if (fromChild) blush else card)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        )
    }
}
