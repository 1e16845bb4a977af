package me.rensalio.xiaotonghua.ui.chat

import me.rensalio.xiaotonghua.chat.TextChatBubble

// Maps a list index to the caller's key for the bubble at that index.
    class IndexedItemKey(
        val key: (index: Int, item: TextChatBubble) -> Any,
        val items: List<TextChatBubble>
    ) : (Int) -> Any {
        /**
         * The index must lie within items, or the list lookup throws.
         */
        override fun invoke(index: Int): Any {
            return key.invoke(
                index,
                items[index]
            )
        }
    }
