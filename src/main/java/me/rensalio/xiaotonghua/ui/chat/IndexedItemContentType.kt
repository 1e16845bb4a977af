package me.rensalio.xiaotonghua.ui.chat

import me.rensalio.xiaotonghua.chat.TextChatBubble

// Every bubble shares the default (null) content type.
    class IndexedItemContentType(
        val items: List<TextChatBubble>
    ) : (Int) -> Any? {
        /**
         * Returns null for every in-range index; an out-of-range index still throws from the
         * lookup.
         */
        override fun invoke(index: Int): Any? {
            items[index]
            return null
        }
    }
