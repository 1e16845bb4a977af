/*
 * Shows a dark-themed gate screen with a back pill, a title and explanation, and a ring holding a
 * heart icon, with a hint line below it. The screen holds no state of its own, and its only
 * outputs are the two callbacks it is given. BackHandler is composed before the tablet branch, so
 * system back also routes to onCancel when the tablet screen is shown.
 */
package me.rensalio.xiaotonghua.ui.parent

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.components.HoldRing
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.form.FormFactor
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.tablet.TabletParentDoorScreen
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.DoorHeart
import me.rensalio.xiaotonghua.ui.theme.KuaiLe
import me.rensalio.xiaotonghua.ui.theme.Night
import me.rensalio.xiaotonghua.ui.theme.NightCream
import me.rensalio.xiaotonghua.ui.theme.NightMuted
import me.rensalio.xiaotonghua.ui.theme.NightSoft
import me.rensalio.xiaotonghua.ui.theme.Sun

/**
 * 隐私锁：长按圆环后调用 [onUnlocked]，返回键或左上角按钮调用 [onCancel]。
 * 平板上交给 [TabletParentDoorScreen]。
 */
@Composable
fun ParentDoorScreen(onUnlocked: () -> Unit, onCancel: () -> Unit) {
    // 拦截系统返回键，改走 [onCancel]。
    BackHandler(onBack = onCancel)
    // The early return means the phone layout below is composed only when isTablet is false, and
    // both callbacks pass through unchanged.
    if (FormFactor.isTablet) {
        TabletParentDoorScreen(onUnlocked, onCancel)
        return
    }
    PhoneColumn(color = Night) {
        Spacer(Modifier.height(20.dp))
        // Modifier order matters here: clip comes before background, so the fill follows the
        // rounded shape. penClick comes before padding, so the padded area is included in what it
        // covers.
        Row(
            Modifier
                .align(Alignment.Start)
                .clip(RoundedCornerShape(24.dp))
                .background(NightSoft)
                .border(1.5.dp, NightCream, RoundedCornerShape(24.dp))
                .penClick(onCancel)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon gets no content description because the text beside it labels the pill, and
            // the AutoMirrored icon flips in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(18.dp), tint = NightCream)
            Spacer(Modifier.width(6.dp))
            Text(companionString(R.string.parent_door_back), color = NightCream, fontSize = 14.sp, fontFamily = BodySans)
        }
        Spacer(Modifier.height(28.dp))
        Text(
            companionString(R.string.parent_door_title),
            Modifier.fillMaxWidth(),
            color = NightCream, fontSize = 28.sp, fontFamily = KuaiLe,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            companionString(R.string.parent_door_body),
            Modifier.fillMaxWidth(),
            color = NightMuted, fontSize = 14.sp, fontFamily = BodySans,
            textAlign = TextAlign.Center, lineHeight = 22.sp,
        )
        Spacer(Modifier.height(40.dp))
        // The ring size of 190.dp matches the Box below, so the heart disc fills the ring.
        // onConfirmed is named in its own position, so NightCream after it still binds to the next
        // parameter by position.
        HoldRing(
            190.dp,
            NightSoft,
            Sun,
            8.dp,
            companionString(R.string.parent_door_circle_cd),
            onConfirmed = onUnlocked,
            NightCream,
            dark = true,
        ) {
            // The icon again has no description because the ring gets its own description string.
            Box(Modifier.size(190.dp).backgroundHeart(), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Favorite, null, Modifier.size(96.dp), tint = NightCream)
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(companionString(R.string.parent_door_hold), color = NightMuted, fontSize = 14.sp, fontFamily = BodySans)
        Spacer(Modifier.height(48.dp))
    }
}

/**
 * The background is clipped to CircleShape, so on the 190.dp Box it draws a 190.dp-diameter disc
 * behind the icon.
 */
private fun Modifier.backgroundHeart(): Modifier = background(DoorHeart, CircleShape)
