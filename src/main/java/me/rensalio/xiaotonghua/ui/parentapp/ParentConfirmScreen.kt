/*
 * Shows the parent's confirmation form for a found device, where the parent names the child, picks
 * a daily minute limit and opens the app. The screen holds no state of its own: every value comes
 * in as a parameter and every edit goes out through a callback, so the caller must store and pass
 * back the new values before the UI changes. ConfirmField draws the bordered name input and cuts
 * each edit to six characters before reporting it. The open button is enabled only when the screen
 * is not busy and the name has non-blank text.
 */
package me.rensalio.xiaotonghua.ui.parentapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.Card
import me.rensalio.xiaotonghua.ui.theme.CoralDeep
import me.rensalio.xiaotonghua.ui.theme.Ink
import me.rensalio.xiaotonghua.ui.theme.InkSoft
import me.rensalio.xiaotonghua.ui.theme.KuaiLe
import me.rensalio.xiaotonghua.ui.theme.Leaf
import me.rensalio.xiaotonghua.ui.theme.Line
import me.rensalio.xiaotonghua.ui.theme.Sun

/**
 * errorRes is a string resource id, and null means no error line is drawn. The minute chips
 * compare dailyMinutes against a fixed set, so the caller must pass one of those values for any
 * chip to appear selected.
 */
@Composable
fun ParentConfirmScreen(
    childName: String,
    dailyMinutes: Int,
    busy: Boolean,
    errorRes: Int?,
    onChildNameChange: (String) -> Unit,
    onDailyMinutesChange: (Int) -> Unit,
    onOpen: () -> Unit,
    onBack: () -> Unit,
) {
    PhoneColumn(horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(36.dp))
        Text(
            companionString(R.string.parent_confirm_back),
            color = InkSoft,
            fontSize = 14.sp,
            fontFamily = BodySans,
            modifier = Modifier.penClick(onBack),
        )

        Spacer(Modifier.height(16.dp))
        Text(
            companionString(R.string.parent_confirm_title),
            color = Ink,
            fontSize = 28.sp,
            fontFamily = KuaiLe,
        )

        Spacer(Modifier.height(16.dp))
        // The device card's two lines are fixed strings and do not depend on any parameter.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Card)
                .border(1.dp, Line, RoundedCornerShape(20.dp))
                .padding(16.dp),
        ) {
            Text(
                companionString(R.string.parent_confirm_device),
                color = Ink,
                fontSize = 16.sp,
                fontFamily = BodySans,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                companionString(R.string.parent_confirm_found),
                color = Leaf,
                fontSize = 13.sp,
                fontFamily = BodySans,
            )
        }

        Spacer(Modifier.height(16.dp))
        ConfirmField(
            label = companionString(R.string.parent_confirm_name_label),
            value = childName,
            onValueChange = onChildNameChange,
            placeholder = companionString(R.string.parent_confirm_name_hint),
        )

        // Daily minutes picker
        Spacer(Modifier.height(16.dp))
        Text(
            companionString(R.string.parent_confirm_minutes_label),
            color = InkSoft,
            fontSize = 13.sp,
            fontFamily = BodySans,
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only these four values can be picked. If dailyMinutes is 25, every chip is drawn
            // unselected.
            for (option in listOf(10, 15, 20, 30)) {
                val selected = option == dailyMinutes
                Text(
                    companionString(R.string.parent_confirm_minutes_chip, option),
                    color = if (selected) Card else Ink,
                    fontSize = 14.sp,
                    fontFamily = BodySans,
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (selected) Leaf else Card)
                        .border(1.dp, if (selected) Leaf else Line, RoundedCornerShape(16.dp))
                        .penClick { onDailyMinutesChange(option) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            companionString(R.string.parent_confirm_minutes_hint),
            color = InkSoft,
            fontSize = 12.sp,
            fontFamily = BodySans,
        )

        // The error text takes the place of nothing when absent, so its 12dp spacer is also added
        // only when there is an error.
        if (errorRes != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                companionString(errorRes),
                color = Sun,
                fontSize = 13.sp,
                fontFamily = BodySans,
            )
        }

        Spacer(Modifier.height(28.dp))
        ParentPrimaryButton(
            companionString(R.string.parent_confirm_open),
            !busy && childName.isNotBlank(),
            CoralDeep,
            onOpen,
        )

        Spacer(Modifier.height(12.dp))
        // This note has no click handler and is plain text.
        Text(
            companionString(R.string.parent_confirm_later),
            color = InkSoft,
            fontSize = 12.sp,
            fontFamily = BodySans,
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * The card uses the same corner, border and padding values as the device card, so the two cards
 * match.
 */
@Composable
private fun ConfirmField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Card)
            .border(1.dp, Line, RoundedCornerShape(20.dp))
            .padding(16.dp),
    ) {
        Text(label, color = InkSoft, fontSize = 13.sp, fontFamily = BodySans)
        Spacer(Modifier.height(6.dp))
        BasicTextField(
            value = value,
            onValueChange = { onValueChange(it.take(6)) },
            textStyle = TextStyle(color = Ink, fontSize = 18.sp, fontFamily = BodySans),
            cursorBrush = SolidColor(Ink),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { inner ->
                if (value.isEmpty()) {
                    Text(
                        placeholder,
                        color = InkSoft,
                        fontSize = 18.sp,
                        fontFamily = BodySans,
                    )
                }
                inner()
            },
        )
    }
}
