/*
 * Draws the parent-side pairing screen, where a numeric code is typed, with a title, body text,
 * code entry, an optional error, a hint, a next button and a closing line. The caller owns all
 * state: the code and error resource come in as parameters, and each edit goes back through
 * onCodeChange, so the field shows whatever the caller stores. The next button is enabled only
 * when the code's length equals PairingCode.LENGTH, and pressing it calls onNext. All text is
 * resolved through companionString.
 */
package me.rensalio.xiaotonghua.ui.parentapp

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.parent.PairingCode
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.pairing.PairingDigits
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.coralDeep
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.kuaiLe
import me.rensalio.xiaotonghua.ui.theme.leaf

/**
 * The screen does not filter or trim the input itself, so any limit on characters or length has to
 * be applied by the caller in onCodeChange.
 */
@Composable
fun ParentAuthorizeScreen(
    code: String,
    errorRes: Int?,
    onCodeChange: (String) -> Unit,
    onNext: () -> Unit,
) {
    PhoneColumn(horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(48.dp))
        Text(
            text = companionString(R.string.parent_pair_title),
            color = ink,
            fontSize = 28.sp,
            fontFamily = kuaiLe,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = companionString(R.string.parent_pair_body),
            color = inkSoft,
            fontSize = 15.sp,
            fontFamily = bodySans,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(28.dp))

        // The raw input text is kept tiny; the digits are drawn by the decoration box.
        BasicTextField(
            value = code,
            onValueChange = onCodeChange,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = TextStyle(color = ink, fontSize = 1.sp),
            cursorBrush = SolidColor(ink),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = {
                PairingDigits(
                    code = code,
                    size = 64.dp,
                    fontSize = 32.sp,
                    spacing = 12.dp,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            },
        )

        // When errorRes is null, the error text and its spacer are both left out, so the content
        // below moves up instead of keeping an empty gap.
        if (errorRes != null) {
            Spacer(Modifier.height(12.dp))
            Text(companionString(errorRes), color = coralDeep, fontSize = 13.sp, fontFamily = bodySans)
        }

        Spacer(Modifier.height(16.dp))
        Text(
            companionString(R.string.parent_pair_hint),
            color = inkSoft,
            fontSize = 13.sp,
            fontFamily = bodySans,
            lineHeight = 20.sp,
        )

        Spacer(Modifier.height(28.dp))
        // Only the length is compared, not the content, so a code one character short or one
        // character long keeps the button disabled.
        ParentPrimaryButton(
            text = companionString(R.string.parent_pair_next),
            enabled = code.length == PairingCode.LENGTH,
            color = leaf,
            onClick = onNext,
        )
        Spacer(Modifier.height(16.dp))
        // This closing text has no click handler, so it only informs; it fills the width and is
        // centered, while the rest of the column aligns to the start.
        Text(
            companionString(R.string.parent_pair_later),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            color = inkSoft,
            fontSize = 13.sp,
            fontFamily = bodySans,
            textAlign = TextAlign.Center,
        )
    }
}
