/*
 * Draws the parent's recharge screen: the remaining-minute balance, the current plan and four tier
 * cards (free, monthly, yearly, extra). All state arrives as parameters, and the screen keeps none
 * of its own. Taps go out through onBack and through onGrant with the chosen CreditPack. The
 * caller decides what to do with the grant and reflects the result back through balanceMinutes,
 * plan, busy and errorRes. PackCard draws each tier, and a tier only gets a button when it is
 * given an action label.
 */
package me.rensalio.xiaotonghua.ui.parentapp

import androidx.annotation.StringRes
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
import me.rensalio.xiaotonghua.billing.CreditPack
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.card
import me.rensalio.xiaotonghua.ui.theme.coral
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.kuaiLe
import me.rensalio.xiaotonghua.ui.theme.line

/**
 * The plan string is compared to CreditPack packId values. Any string that matches neither
 * Monthly30 nor Yearly30 is treated as the free plan, both in the plan line and in the free card's
 * badge. While busy is true, every purchase button is disabled.
 */
@Composable
fun ParentRechargeScreen(
    balanceMinutes: Long,
    plan: String,
    busy: Boolean,
    @StringRes errorRes: Int?,
    onBack: () -> Unit,
    onGrant: (CreditPack) -> Unit,
) {
    PhoneColumn(horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(36.dp))
        Text(
            companionString(R.string.parent_recharge_back),
            Modifier.penClick(onBack),
            color = inkSoft,
            fontSize = 14.sp,
            fontFamily = bodySans,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            companionString(R.string.parent_recharge_title),
            color = ink,
            fontSize = 26.sp,
            fontFamily = kuaiLe,
        )
        Spacer(Modifier.height(16.dp))

        // 余额大卡
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(card)
                .padding(20.dp),
        ) {
            Text(companionString(R.string.parent_recharge_left_label), color = inkSoft, fontSize = 13.sp, fontFamily = bodySans)
            Row(verticalAlignment = Alignment.Bottom) {
                // The balance is printed as the raw Long, with no grouping, clamping or unit
                // conversion. A value of 120 shows as "120".
                Text("$balanceMinutes", color = coral, fontSize = 44.sp, fontFamily = kuaiLe)
                Spacer(Modifier.width(6.dp))
                // The bottom padding lifts the smaller unit label so it sits visually closer to
                // the large number's baseline in this bottom-aligned Row.
                Text(
                    companionString(R.string.parent_today_minutes),
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = inkSoft,
                    fontSize = 16.sp,
                    fontFamily = bodySans,
                )
            }
        }
        Spacer(Modifier.height(16.dp))

        // This when falls back to the free string, just as the free card's badge condition falls
        // back to free. The two checks must change together, or the screen will show contradictory
        // plans.
        Text(
            companionString(
                when (plan) {
                    CreditPack.Monthly30.packId -> R.string.parent_recharge_plan_monthly
                    CreditPack.Yearly30.packId -> R.string.parent_recharge_plan_yearly
                    else -> R.string.parent_recharge_plan_free
                },
            ),
            color = inkSoft,
            fontSize = 13.sp,
            fontFamily = bodySans,
        )
        Spacer(Modifier.height(12.dp))

        // The free card has no action, so PackCard draws no button and the enabled flag and empty
        // onClick are never used. Its "current" badge appears for every plan other than the two
        // paid ids.
        PackCard(
            title = companionString(R.string.parent_recharge_free_title),
            body = companionString(R.string.parent_recharge_free_body),
            badge = if (plan != CreditPack.Monthly30.packId && plan != CreditPack.Yearly30.packId) companionString(R.string.parent_recharge_current) else null,
            action = null,
            highlighted = false,
            enabled = false,
        ) { }
        Spacer(Modifier.height(12.dp))
        // The monthly card is always highlighted. Its badge swaps between "current" and a
        // promotional label. Its button is disabled while busy or when monthly is already the
        // plan. For example, with plan equal to Monthly30.packId and busy false, enabled is false.
        PackCard(
            title = companionString(R.string.parent_recharge_monthly_title),
            body = companionString(R.string.parent_recharge_monthly_body),
            badge = if (plan == CreditPack.Monthly30.packId) companionString(R.string.parent_recharge_current) else companionString(R.string.parent_recharge_monthly_badge),
            action = companionString(R.string.parent_recharge_monthly_action),
            highlighted = true,
            enabled = !busy && plan != CreditPack.Monthly30.packId,
        ) { onGrant(CreditPack.Monthly30) }
        Spacer(Modifier.height(12.dp))
        // The yearly card shows a badge only when yearly is the current plan, and it follows the
        // same enable rule as monthly.
        PackCard(
            title = companionString(R.string.parent_recharge_yearly_title),
            body = companionString(R.string.parent_recharge_yearly_body),
            badge = if (plan == CreditPack.Yearly30.packId) companionString(R.string.parent_recharge_current) else null,
            action = companionString(R.string.parent_recharge_yearly_action),
            highlighted = false,
            enabled = !busy && plan != CreditPack.Yearly30.packId,
        ) { onGrant(CreditPack.Yearly30) }
        Spacer(Modifier.height(12.dp))
        // The extra pack has no plan check, so it stays available on every plan and is disabled
        // only while busy.
        PackCard(
            title = companionString(R.string.parent_recharge_extra_title),
            body = companionString(R.string.parent_recharge_extra_body),
            badge = null,
            action = companionString(R.string.parent_recharge_extra_action),
            highlighted = false,
            enabled = !busy,
        ) { onGrant(CreditPack.Extra40) }

        Spacer(Modifier.height(16.dp))
        Text(
            companionString(R.string.parent_recharge_no_wechat),
            color = inkSoft,
            fontSize = 13.sp,
            fontFamily = bodySans,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            companionString(R.string.parent_recharge_notes),
            color = inkSoft,
            fontSize = 12.sp,
            fontFamily = bodySans,
            lineHeight = 18.sp,
        )
        // The error line is drawn only when a string resource id is given. It uses coral text so
        // it stands apart from the softer notes above it.
        if (errorRes != null) {
            Spacer(Modifier.height(10.dp))
            Text(companionString(errorRes), color = coral, fontSize = 13.sp, fontFamily = bodySans)
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws one tier card: a title row with an optional badge, a body line and an optional primary
 * button. A null action removes the button entirely, not just disables it.
 */
@Composable
private fun PackCard(
    title: String,
    body: String,
    badge: String?,
    action: String?,
    highlighted: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(if (highlighted) coral.copy(alpha = 0.12f) else card)
            .border(1.5.dp, if (highlighted) coral else line, RoundedCornerShape(20.dp))
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = ink, fontSize = 22.sp, fontFamily = kuaiLe)
            // The weighted spacer takes all spare width, which pushes the badge to the far end of
            // the row.
            Spacer(Modifier.weight(1f))
            if (badge != null) {
                // The badge swaps the colours, putting card-coloured text on a coral pill, so it
                // stands out on both highlighted and plain cards.
                Text(
                    badge,
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(coral)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = card,
                    fontSize = 11.sp,
                    fontFamily = bodySans,
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(body, color = inkSoft, fontSize = 13.sp, fontFamily = bodySans)
        if (action != null) {
            Spacer(Modifier.height(12.dp))
            ParentPrimaryButton(action, enabled, coral, onClick)
        }
    }
}
