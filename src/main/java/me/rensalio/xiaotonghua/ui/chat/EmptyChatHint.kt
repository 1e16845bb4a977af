/*
 * Holds a ready-made lazy-list item body that shows one centred, full-width line of soft-ink body
 * text, loaded through companionString from the chat empty-hint resource.
 */
package me.rensalio.xiaotonghua.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.inkSoft

/**
 * Typed as a LazyItemScope extension lambda so it can be passed straight as an item's content; the
 * 24 dp padding applies on every side.
 */
internal val emptyChatHint: @Composable (LazyItemScope.() -> Unit) = {
            Text(
                text = companionString(R.string.text_chat_empty_hint),
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                color = inkSoft,
                fontSize = 15.sp,
                fontFamily = bodySans,
                textAlign = TextAlign.Center
            )
        }
