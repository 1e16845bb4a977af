/*
 * Renders each of today's English words as a rounded sage pill inside the caller's FlowRow, so
 * pills wrap onto new lines as width runs out.
 */
package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.landInk
import me.rensalio.xiaotonghua.ui.theme.sageSoft

/**
 * The opt-in is required because FlowRowScope belongs to the experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.TabletParentSettingsWords(
    todayEnglishWords: List<String>,
) {
    // Clip comes before background so the fill takes the 22.dp rounded shape, and padding comes
    // last so it sits inside the fill. An empty list emits nothing.
    todayEnglishWords.forEach { word ->
        Text(
            text = word,
            modifier = Modifier
                .clip(RoundedCornerShape(22.dp))
                .background(sageSoft)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = landInk,
            fontSize = 18.sp,
            fontFamily = bodySans,
        )
    }
}
