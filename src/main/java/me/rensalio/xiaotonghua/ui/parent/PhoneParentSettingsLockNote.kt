/*
 * Lays out the phone lock row in parent settings: a lock icon, a title over a body text, and a
 * tappable change label that calls onLockNote. When lockNote is true, an extra note follows the
 * row. The caller owns that flag and decides when it flips.
 */
package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.coralDeep
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft

@Composable
internal fun PhoneParentSettingsLockNote(
    lockNote: Boolean,
    onLockNote: () -> Unit,
) {
    // Inside this Row the scope is RowScope, which is what makes Modifier.weight available on the
    // inner Column.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        IconBubble { LockIcon() }
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the text column all width left after the icon, spacer and change label,
        // which pushes the label to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.parent_lock_title),
                color = ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodySans,
            )
            Text(
                text = stringResource(R.string.parent_lock_body),
                color = inkSoft,
                fontSize = 12.sp,
                fontFamily = bodySans,
            )
        }
        Text(
            stringResource(R.string.parent_lock_change),
            modifier = Modifier.penClick(onLockNote),
            color = coralDeep,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = bodySans,
        )
    }

    // The spacer and note are emitted after the Row, not inside it, so where they land depends on
    // the caller's layout. When lockNote is false, nothing extra is emitted.
    if (lockNote) {
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.parent_lock_stays),
            color = inkSoft,
            fontSize = 12.sp,
            fontFamily = bodySans,
        )
    }
}
