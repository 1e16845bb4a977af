/*
 * Small styled building blocks for the parent settings pages: an icon disc, two section icons, a
 * recoloured switch, a removable memory chip and a plain text field with a placeholder. None of
 * them holds state. Values arrive as parameters and changes leave through callbacks, so the caller
 * owns the checked flag, the field text and the chip list. A tablet flag on the chip and the field
 * switches them to larger corners, padding and type.
 */
package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.theme.blush
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.card
import me.rensalio.xiaotonghua.ui.theme.coralDeep
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.leaf
import me.rensalio.xiaotonghua.ui.theme.line
import me.rensalio.xiaotonghua.ui.theme.sageSoft

/** A small soft disc behind a section's icon. */
@Composable
fun IconBubble(content: @Composable () -> Unit) {
    // Clipped before the background is drawn, so the colour fills a 36dp circle rather than a
    // square; the content is centred on it.
    Box(Modifier.size(36.dp).clip(CircleShape).background(sageSoft), contentAlignment = Alignment.Center) {
        content()
    }
}

@Composable
fun IconBook() {
    // A null content description makes accessibility services skip the icon.
    Icon(Icons.AutoMirrored.Outlined.MenuBook, contentDescription = null, tint = leaf, modifier = Modifier.size(20.dp))
}

@Composable
fun LockIcon() {
    Icon(Icons.Outlined.Lock, contentDescription = null, tint = coralDeep, modifier = Modifier.size(20.dp))
}

@Composable
fun ChildModeSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Only the colours are changed. The checked state belongs to the caller, so the switch moves
    // only when the caller passes a new checked value.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = card,
            checkedTrackColor = leaf,
            uncheckedThumbColor = inkSoft,
            uncheckedTrackColor = line,
        ),
    )
}

/** One remembered fact with its remove cross. */
@Composable
fun MemoryChip(fact: String, onDelete: () -> Unit, tablet: Boolean = false) {
    // The tablet flag scales the corner radius, padding, text size and cross size together.
    val shape = RoundedCornerShape(if (tablet) 22.dp else 16.dp)
    Row(
        Modifier.clip(shape).background(blush).padding(
            horizontal = if (tablet) 16.dp else 12.dp,
            vertical = if (tablet) 10.dp else 6.dp,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(fact, color = ink, fontSize = if (tablet) 20.sp else 13.sp, fontFamily = bodySans)
        Spacer(Modifier.width(6.dp))
        // Only the cross is clickable, not the whole chip. onDelete takes no arguments, so the
        // caller has to bind which fact it removes.
        Icon(
            Icons.Outlined.Close,
            contentDescription = null,
            tint = inkSoft,
            modifier = Modifier.size(if (tablet) 22.dp else 16.dp).penClick(onDelete),
        )
    }
}

/** A borderless text field on a soft underline, with [placeholder] while empty. */
@Composable
fun QuietField(value: String, onValueChange: (String) -> Unit, placeholder: String, tablet: Boolean) {
    // The placeholder and the typed text share one size, so the placeholder lines up with the text
    // that replaces it.
    val fontSize = if (tablet) 22.sp else 15.sp
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = TextStyle(color = ink, fontSize = fontSize, fontFamily = bodySans),
        cursorBrush = SolidColor(coralDeep),
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth().border(1.dp, line, RoundedCornerShape(12.dp)).padding(12.dp)) {
                // Drawn before inner(), so the placeholder lies under the cursor and disappears
                // with the first typed character.
                if (value.isEmpty()) Text(placeholder, color = inkSoft, fontSize = fontSize, fontFamily = bodySans)
                inner()
            }
        },
    )
}
