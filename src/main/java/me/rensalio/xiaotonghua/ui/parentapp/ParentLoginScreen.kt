/*
 * Draws a stateless login form for parents: a title block, a phone field with a fixed +86 prefix,
 * a code field with a request link that becomes a countdown, optional debug-code and error lines,
 * and a submit button. Every value arrives as a parameter, and each edit or tap goes back through
 * a callback. The caller owns the phone, code, wait count and busy flag, and must recompose with
 * new values before the fields change. ParentField gives both inputs the same rounded, bordered
 * row.
 */
package me.rensalio.xiaotonghua.ui.parentapp

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.parent.ParentPhone
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanWithHalo
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.theme.blush
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.card
import me.rensalio.xiaotonghua.ui.theme.coralDeep
import me.rensalio.xiaotonghua.ui.theme.haloInner
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.kuaiLe
import me.rensalio.xiaotonghua.ui.theme.leaf
import me.rensalio.xiaotonghua.ui.theme.line

/** 登录页：在这里填手机号、收验证码。 */
@Composable
fun ParentLoginScreen(
    phone: String,
    otp: String,
    debugOtp: String?,
    otpWait: Int,
    busy: Boolean,
    @StringRes errorRes: Int?,
    onPhoneChange: (String) -> Unit,
    onOtpChange: (String) -> Unit,
    onRequestOtp: () -> Unit,
    onLogin: () -> Unit,
) {
    PhoneColumn(horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(48.dp))
        XiaoanWithHalo(XiaoanMood.Idle, size = 96.dp, portraitSize = 64.dp, haloColor = blush, haloSize = 78.dp, haloInnerColor = haloInner)
        Spacer(Modifier.height(16.dp))
        Text(
            companionString(R.string.parent_login_title),
            color = ink, fontSize = 28.sp, fontFamily = kuaiLe,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            companionString(R.string.parent_login_subtitle),
            color = inkSoft, fontSize = 14.sp, fontFamily = bodySans,
        )
        Spacer(Modifier.height(28.dp))

        ParentField {
            Text("+86", color = inkSoft, fontSize = 16.sp, fontFamily = bodySans)
            Spacer(Modifier.width(12.dp))
            // The field shows exactly the phone string passed in, and onPhoneChange receives the
            // raw keyboard text, so any filtering or length cap has to happen in the caller.
            // weight(1f) works here because ParentField runs its content in RowScope. It gives the
            // field the width left over after the +86 prefix and spacer.
            BasicTextField(
                value = phone,
                onValueChange = onPhoneChange,
                textStyle = TextStyle(color = ink, fontSize = 16.sp, fontFamily = bodySans),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                cursorBrush = SolidColor(ink),
                modifier = Modifier.weight(1f),
                decorationBox = { inner ->
                    if (phone.isEmpty()) {
                        // The hint is composed only while phone is empty, so it disappears with
                        // the first character. inner() still has to be called after it, because
                        // that is what draws the typed text and cursor.
                        Text(
                            companionString(R.string.parent_login_phone_hint),
                            color = inkSoft, fontSize = 16.sp, fontFamily = bodySans,
                        )
                    }
                    inner()
                },
            )
        }
        Spacer(Modifier.height(12.dp))
        ParentField {
            // KeyboardType.Number is only a keyboard hint. It neither blocks non-digit text nor
            // caps the length; the six-character rule is applied only by the submit button's
            // enabled check.
            BasicTextField(
                value = otp,
                onValueChange = onOtpChange,
                textStyle = TextStyle(color = ink, fontSize = 16.sp, fontFamily = bodySans),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                cursorBrush = SolidColor(ink),
                modifier = Modifier.weight(1f),
                decorationBox = { inner ->
                    if (otp.isEmpty()) {
                        Text(
                            companionString(R.string.parent_login_otp_hint),
                            color = inkSoft, fontSize = 16.sp, fontFamily = bodySans,
                        )
                    }
                    inner()
                },
            )
            // The label switches on otpWait. Above zero it shows the retry text with the remaining
            // count in inkSoft, for example 30, and at zero or below it shows the request text in
            // leaf. penClick is attached in both states, so onRequestOtp is invoked during the
            // countdown too, and the caller decides what to do.
            Text(
                if (otpWait > 0) companionString(R.string.parent_login_otp_retry, otpWait)
                else companionString(R.string.parent_login_otp),
                color = if (otpWait > 0) inkSoft else leaf,
                fontSize = 14.sp, fontFamily = bodySans,
                modifier = Modifier.penClick(onRequestOtp),
            )
        }

        // This line and its spacer appear only when the caller passes a non-null code.
        if (debugOtp != null) {
            Spacer(Modifier.height(10.dp))
            Text(
                companionString(R.string.parent_login_debug_otp, debugOtp),
                color = inkSoft, fontSize = 13.sp, fontFamily = bodySans,
                textAlign = TextAlign.Center,
            )
        }
        // errorRes is a string resource id resolved here through companionString, so the caller
        // passes an id rather than text. Null hides both the message and its spacer.
        if (errorRes != null) {
            Spacer(Modifier.height(10.dp))
            Text(companionString(errorRes), color = coralDeep, fontSize = 13.sp, fontFamily = bodySans)
        }

        Spacer(Modifier.height(20.dp))
        // Enabled only when all three checks pass. With busy false, a valid phone and otp "12345",
        // the length is 5 and the button stays disabled; "123456" enables it. busy true disables
        // it whatever the inputs are.
        ParentPrimaryButton(
            companionString(R.string.parent_login_submit),
            enabled = !busy && ParentPhone.isValid(phone) && otp.length == 6,
            color = leaf,
            onClick = onLogin,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            companionString(R.string.parent_login_legal),
            color = inkSoft, fontSize = 12.sp, fontFamily = bodySans,
            textAlign = TextAlign.Center, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            companionString(R.string.parent_login_note),
            color = inkSoft, fontSize = 12.sp, fontFamily = bodySans,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
    }
}

/** 登录页共用的输入框外壳：圆角卡片 + 细边框。 */
@Composable
private fun ParentField(content: @Composable RowScope.() -> Unit) {
    // The clip and the border use the same 18.dp shape, so the card fill and the outline share one
    // outline. The fixed 52.dp height with CenterVertically keeps the prefix, field and code label
    // on one line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(card)
            .border(1.dp, line, RoundedCornerShape(18.dp))
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
