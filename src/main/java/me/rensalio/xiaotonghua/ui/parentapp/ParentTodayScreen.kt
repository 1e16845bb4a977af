/*
 * Renders the parent-facing summary of a child's day as one scrolling phone column of stacked
 * cards. The cards show the minute balance, the last call's length and topics, and a top-up card,
 * followed by a text link for adding a device. The screen holds no state: every value comes in as
 * a parameter, and the two callbacks are attached to the top-up card and the add-device link.
 */
package me.rensalio.xiaotonghua.ui.parentapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.card
import me.rensalio.xiaotonghua.ui.theme.coral
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.kuaiLe
import me.rensalio.xiaotonghua.ui.theme.leaf
import me.rensalio.xiaotonghua.ui.theme.line

/**
 * balanceMinutes feeds both the large figure and the top-up hint. remainingToday and dailyMinutes
 * appear only in the small daily line, and lastCallSeconds is converted to whole minutes before
 * display.
 */
@Composable
fun ParentTodayScreen(
    childName: String, // used in the title, e.g. "<name>的今天"
    balanceMinutes: Long, // 今日剩余 / total balance
    remainingToday: Long,
    dailyMinutes: Int,
    lastCallSeconds: Long,
    lastTopics: List<String>,
    onRecharge: () -> Unit,
    onAuthorize: () -> Unit,
) {
    // Blank input such as "" or "   " falls back to the localized name hint, so the title never
    // shows an empty name.
    val name = childName.ifBlank { companionString(R.string.parent_confirm_name_hint) }
    PhoneColumn(horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(36.dp))
        // 大标题："<name>的今天"
        Text(
            companionString(R.string.parent_today_title, name),
            color = ink,
            fontSize = 26.sp,
            fontFamily = kuaiLe,
        )
        Spacer(Modifier.height(16.dp))
        // 今日剩余（大数字）
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(card).padding(20.dp),
        ) {
            Text(companionString(R.string.parent_today_left_label), color = inkSoft, fontSize = 14.sp, fontFamily = bodySans)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                // This large figure is balanceMinutes as a raw integer, while remainingToday
                // appears only in the smaller line below.
                Text(balanceMinutes.toString(), color = ink, fontSize = 48.sp, fontFamily = kuaiLe)
                Spacer(Modifier.width(6.dp))
                // The row aligns its children to the bottom, and the 10dp bottom padding raises
                // this 16sp unit label so it sits nearer the baseline of the 48sp number.
                Text(companionString(R.string.parent_today_minutes), color = inkSoft, fontSize = 16.sp, fontFamily = bodySans,
                    modifier = Modifier.padding(bottom = 10.dp))
            }
            // The format arguments are passed as remainingToday first, then dailyMinutes, so the
            // string resource's placeholders must follow that order.
            Text(companionString(R.string.parent_today_daily, remainingToday, dailyMinutes),
                color = inkSoft, fontSize = 12.sp, fontFamily = bodySans)
        }
        Spacer(Modifier.height(12.dp))
        // 上次聊天
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(card).padding(16.dp),
        ) {
            Text(companionString(R.string.parent_today_last), color = ink, fontSize = 16.sp, fontFamily = bodySans)
            Spacer(Modifier.height(4.dp))
            // Zero or negative seconds show the "none" string. Otherwise integer division
            // truncates, so 150 s shows 2 minutes and 59 s shows 0 minutes.
            val shown = if (lastCallSeconds <= 0) companionString(R.string.parent_today_last_none)
            else "聊了 ${lastCallSeconds / 60} 分钟"
            Text(shown, color = inkSoft, fontSize = 13.sp, fontFamily = bodySans)
            // The topic line appears only when there are topics, joined with " · ", so ["a", "b"]
            // shows as "a · b".
            if (lastTopics.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(lastTopics.joinToString(" · "), color = inkSoft, fontSize = 13.sp, fontFamily = bodySans)
            }
        }
        Spacer(Modifier.height(12.dp))
        // Clipping comes before the background so the fill is rounded. penClick comes before
        // padding, so the whole card, including its padding, is the tap target for onRecharge.
        Column(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(20.dp)).background(card)
                .border(1.dp, line, RoundedCornerShape(20.dp))
                .penClick(onClick = onRecharge)
                .padding(16.dp),
        ) {
            Text(companionString(R.string.parent_today_topup), color = ink, fontSize = 16.sp, fontFamily = bodySans)
            Spacer(Modifier.height(4.dp))
            Text(
                companionString(R.string.parent_today_topup_hint, balanceMinutes),
                color = coral, fontSize = 13.sp, fontFamily = bodySans,
            )
        }
        Spacer(Modifier.height(12.dp))
        // Only the text's own bounds are clickable here, because the modifier has no fillMaxWidth.
        Text(
            companionString(R.string.parent_today_add_device),
            color = leaf,
            fontSize = 14.sp,
            fontFamily = bodySans,
            modifier = Modifier.penClick(onClick = onAuthorize),
        )
        Spacer(Modifier.height(24.dp))
    }
}
