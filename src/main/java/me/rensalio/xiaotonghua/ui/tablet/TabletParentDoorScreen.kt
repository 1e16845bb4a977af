/*
 * Shows the parent door on a night-coloured tablet canvas: a back text at top left, a title and
 * body on the left, and on the right a HoldRing around a heart disc with a hold hint below. The
 * screen has only two exits: tapping the back text calls onCancel, and the ring's onConfirmed
 * calls onUnlocked. It keeps no state of its own, so any hold progress belongs to HoldRing.
 */
package me.rensalio.xiaotonghua.ui.tablet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.components.HoldRing
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.layout.TabletCanvas
import me.rensalio.xiaotonghua.ui.layout.TabletPlaced
import me.rensalio.xiaotonghua.ui.theme.BodySans
import me.rensalio.xiaotonghua.ui.theme.DoorHeart
import me.rensalio.xiaotonghua.ui.theme.KuaiLe
import me.rensalio.xiaotonghua.ui.theme.Night
import me.rensalio.xiaotonghua.ui.theme.NightCream
import me.rensalio.xiaotonghua.ui.theme.NightMuted
import me.rensalio.xiaotonghua.ui.theme.NightSoft
import me.rensalio.xiaotonghua.ui.theme.Sun

/** The parent door on a tablet: the same hold-to-open ring as the phone, on the landscape canvas. */
@Composable
fun TabletParentDoorScreen(onUnlocked: () -> Unit, onCancel: () -> Unit) {
    // Uses the PascalCase theme names and the Night palette directly, unlike the in-call and
    // pairing screens, which use the camelCase day colours.
    TabletCanvas(color = Night) {
        TabletPlaced(48, 40) {
            // The back text is its own click target through penClick; nothing else on the screen
            // cancels.
            Text(
                companionString(R.string.parent_door_back),
                color = NightCream,
                fontSize = 22.sp,
                fontFamily = BodySans,
                modifier = Modifier.penClick(onCancel),
            )
        }
        TabletPlaced(120, 260) {
            Column(Modifier.width(520.dp)) {
                Text(companionString(R.string.tablet_door_title), color = NightCream, fontSize = 48.sp, fontFamily = KuaiLe)
                Spacer(Modifier.height(16.dp))
                Text(companionString(R.string.tablet_door_body), color = NightMuted, fontSize = 22.sp, fontFamily = BodySans)
            }
        }
        TabletPlaced(760, 180) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Most of HoldRing's arguments are positional, with onConfirmed named in its
                // place, so reordering them would pass values to different parameters. The first
                // argument, 280 dp, is the same size as the heart disc inside; change both
                // together.
                HoldRing(
                    280.dp,
                    NightSoft,
                    Sun,
                    10.dp,
                    companionString(R.string.parent_door_circle_cd),
                    onConfirmed = onUnlocked,
                    NightCream,
                    dark = true,
                ) {
                    // The icon gets a null content description; the only description string on
                    // this control is the one passed to HoldRing.
                    Box(Modifier.size(280.dp).background(DoorHeart, CircleShape), contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Favorite, null, Modifier.size(140.dp), tint = NightCream)
                    }
                }
                Spacer(Modifier.height(24.dp))
                Text(companionString(R.string.tablet_door_hold), color = NightMuted, fontSize = 20.sp, fontFamily = BodySans)
            }
        }
    }
}
