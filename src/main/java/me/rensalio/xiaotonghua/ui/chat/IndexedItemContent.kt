package me.rensalio.xiaotonghua.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import me.rensalio.xiaotonghua.chat.TextChatBubble

// Renders the bubble at the given index as a chat row.
        class IndexedItemContent(
            val items: List<TextChatBubble>
        ) : @Composable (LazyItemScope, Int) -> Unit {
            @Composable
            override operator fun invoke(scope: LazyItemScope, index: Int) {
                // The index comes from the lazy list and must lie within items; the scope is not
                // used here.
                val bubble = items[index]
                ChatBubbleRow(bubble)
            }
        }
