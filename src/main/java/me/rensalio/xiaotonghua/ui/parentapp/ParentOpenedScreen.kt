/*
 * Renders the static confirmation page shown once opening succeeds: the idle Xiaoan portrait
 * inside a blush halo, a title, a body line that names the child, and one OK button, stacked and
 * centred in a PhoneColumn with fixed spacers; all text comes from companionString resources.
 */
package me.rensalio.xiaotonghua.ui.parentapp

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanWithHalo
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.theme.blush
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.haloInner
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.kuaiLe
import me.rensalio.xiaotonghua.ui.theme.leaf
import me.rensalio.xiaotonghua.R

/**
 * 「开门」成功后的确认页：不是一个转圈的等待，而是一个确认动作，
 * 并告诉家长接下来会发生什么。孩子名字为空时用占位称呼。
 */
@Composable
fun ParentOpenedScreen(childName: String) {
    PhoneColumn(horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(64.dp))

        // The halo is 30 dp wider than the 110 dp portrait it surrounds.
        XiaoanWithHalo(
            mood = XiaoanMood.Idle,
            size = 180.dp,
            portraitSize = 110.dp,
            haloColor = blush,
            haloSize = 140.dp,
            haloInnerColor = haloInner,
        )

        Spacer(Modifier.height(24.dp))

        Text(
            text = companionString(R.string.parent_opened_title),
            color = ink,
            fontSize = 28.sp,
            fontFamily = kuaiLe,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // ifBlank also treats whitespace-only names as missing, so "  " is replaced by the
        // parent_confirm_name_hint string before being passed as the format argument of
        // parent_opened_body.
        Text(
            text = companionString(
                R.string.parent_opened_body,
                childName.ifBlank { companionString(R.string.parent_confirm_name_hint) },
            ),
            color = inkSoft,
            fontSize = 15.sp,
            fontFamily = bodySans,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(28.dp))

        // The only action on the page; it is drawn with the leaf colour and enabled
        // unconditionally.
        ParentPrimaryButton(
            text = companionString(R.string.parent_opened_ok),
            enabled = true,
            color = leaf,
            onClick = {},
        )
    }
}
