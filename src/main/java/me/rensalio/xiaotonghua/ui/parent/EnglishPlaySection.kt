/*
 * Renders the English Play part of the parent screen as a stateless composable. The caller owns
 * all state: it passes the switch value, today's words and a seven-day count, and it receives
 * toggles through onEnglishPlay. Nothing is stored here, so the switch moves only when the caller
 * recomposes with a new value. Below the switch row, a words block shows today's words as wrapping
 * chips, a hint, and a count line when the count is positive.
 */
package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.sageSoft

/** Pure render: English-Play switch + today's English words and the 7-day asked count. */
@Composable
internal fun EnglishPlaySection(
    englishPlay: Boolean,
    todayEnglishWords: List<String>,
    englishAsked7d: Int,
    onEnglishPlay: (Boolean) -> Unit,
) {
    // English Play switch row: title and description on the left, switch and its state on the right.
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconBubble { IconBook() }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives this column the width left after the icon and the switch column, so a
        // long description wraps instead of pushing the switch off screen.
        Column(Modifier.weight(1f).padding(end = 8.dp)) {
            Text(stringResource(R.string.english_play_title), color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodySans)
            Text(stringResource(R.string.english_play_body), color = inkSoft, fontSize = 12.sp, fontFamily = bodySans, lineHeight = 18.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            // The switch reflects englishPlay as given, and a tap only reports the new value
            // upward.
            ChildModeSwitch(checked = englishPlay, onCheckedChange = onEnglishPlay)
            Text(
                stringResource(if (englishPlay) R.string.english_play_on else R.string.english_play_off),
                color = inkSoft, fontSize = 11.sp, fontFamily = bodySans,
            )
        }
    }
    // Turning the mode off still shows words already collected today; the block is hidden only
    // when the mode is off and the list is empty.
    if (englishPlay || todayEnglishWords.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.english_play_today_title), color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodySans)
        Spacer(Modifier.height(6.dp))
        // An empty list gets here only while englishPlay is true, so the empty message appears
        // only with the mode on.
        if (todayEnglishWords.isEmpty()) {
            Text(stringResource(R.string.english_play_today_empty), color = inkSoft, fontSize = 13.sp, fontFamily = bodySans)
        } else {
            // Chips wrap onto new lines as width runs out, with 8dp gaps both across and between
            // rows.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Words are shown in list order, and a repeated word appears once for each
                // occurrence.
                todayEnglishWords.forEach { word ->
                    Text(
                        word,
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(sageSoft)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = ink, fontSize = 13.sp, fontFamily = bodySans,
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.english_play_today_hint), color = inkSoft, fontSize = 12.sp, fontFamily = bodySans)
        // A count of zero or less hides the line; a positive count is passed as the format
        // argument of the string.
        if (englishAsked7d > 0) {
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.english_play_asked, englishAsked7d), color = inkSoft, fontSize = 12.sp, fontFamily = bodySans)
        }
    }
}
