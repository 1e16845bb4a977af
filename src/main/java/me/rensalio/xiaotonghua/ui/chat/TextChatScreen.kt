/*
 * Renders the text chat for a TextChatState, handing an active chat on a tablet to
 * TabletTextChatScreen and drawing the phone layout itself: a top bar, the bubble list, an
 * optional status row and the input row. Typed text lives only in local state and goes out through
 * onSend when the chat is Active and waiting for the child; the field is then emptied. The status
 * row shows one message, chosen from a failure, a turn error or the thinking and speaking phases,
 * and offers a stop link while speaking. Every other action is passed to a caller callback, so the
 * screen keeps no chat state beyond the draft text and the scroll position.
 */
package me.rensalio.xiaotonghua.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.chat.TextChatPhase
import me.rensalio.xiaotonghua.chat.TextChatState
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.form.FormFactor
import me.rensalio.xiaotonghua.ui.tablet.TabletTextChatScreen
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.card
import me.rensalio.xiaotonghua.ui.theme.coral
import me.rensalio.xiaotonghua.ui.theme.coralDeep
import me.rensalio.xiaotonghua.ui.theme.cream
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.kuaiLe
import me.rensalio.xiaotonghua.ui.theme.leaf
import me.rensalio.xiaotonghua.ui.theme.line

/**
 * Text chat with the companion. Tablets get their own layout; phones show the whole
 * conversation, the read-aloud switch (with a Bailian key), and the way back to a call.
 */
@Composable
fun TextChatScreen(
    state: TextChatState,
    hasBailianKey: Boolean,
    onSend: (String) -> Unit,
    onSetTts: (Boolean) -> Unit,
    onStopSpeaking: () -> Unit,
    onBack: () -> Unit,
    onSwitchToVoice: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Registered before the tablet branch, so back reaches onBack on both layouts.
    BackHandler(onBack = onBack)
    // Only an Active state gets the tablet layout; any other state on a tablet falls through to
    // the phone layout, which can still show a Failed message.
    if (FormFactor.isTablet() && state is TextChatState.Active) {
        TabletTextChatScreen(state, onSend, onSwitchToCall = onSwitchToVoice)
        return
    }
    // Null for every non-Active state. The bubbles are then an empty list, the text field is
    // disabled and the status row can only show a Failed message.
    val active = state as? TextChatState.Active
    val bubbles = active?.bubbles.orEmpty()
    // Kept with remember, not rememberSaveable, so the typed text survives recomposition but not a
    // configuration change.
    var input by remember { mutableStateOf("") }
    // Worked cases: phase Thinking with "hi" gives false, WaitingForChild with "  " gives false
    // because the text is blank, and WaitingForChild with "hi" gives true.
    val canSend = active?.phase == TextChatPhase.WaitingForChild && input.isNotBlank()
    // The text is sent exactly as typed, without trimming, and cleared only after onSend returns;
    // a tap while canSend is false does nothing.
    val send = {
        if (canSend) {
            onSend(input)
            input = ""
        }
    }
    // The effect below is keyed on bubbles.size, so it scrolls only when the number of bubbles
    // changes, not when a bubble's text changes in place.
    val listState = rememberLazyListState()
    // The newest line stays in view.
    LaunchedEffect(bubbles.size) { if (bubbles.isNotEmpty()) listState.animateScrollToItem(bubbles.size - 1) }

    // imePadding lifts the whole column above the soft keyboard, so the input row stays visible
    // while typing.
    Column(Modifier.fillMaxSize().background(cream).imePadding()) {
        Row(
            Modifier.fillMaxWidth().background(card).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(companionString(R.string.text_chat_leave), color = inkSoft, fontSize = 14.sp, fontFamily = bodySans, modifier = Modifier.penClick(onBack))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the title all spare width, which pushes the remaining controls to
            // the right edge.
            Text(companionString(R.string.text_chat_title), color = ink, fontSize = 20.sp, fontFamily = kuaiLe, modifier = Modifier.weight(1f))
            // Tapping sends the opposite of the current ttsEnabled. The label changes only when a
            // new state arrives with the flag flipped, because the screen never flips it itself.
            if (hasBailianKey && active != null) {
                Text(
                    companionString(if (active.ttsEnabled) R.string.text_tts_on else R.string.text_tts_off),
                    color = if (active.ttsEnabled) leaf else inkSoft,
                    fontSize = 13.sp,
                    fontFamily = bodySans,
                    modifier = Modifier.penClick { onSetTts(!active.ttsEnabled) },
                )
                Spacer(Modifier.width(12.dp))
            }
            Text(companionString(R.string.switch_to_call), color = coralDeep, fontSize = 14.sp, fontFamily = bodySans, modifier = Modifier.penClick(onSwitchToVoice))
            Spacer(Modifier.width(12.dp))
            Icon(
                Icons.Outlined.Lock,
                companionString(R.string.parent_entry_a11y),
                Modifier.size(20.dp).penClick(onOpenSettings),
                tint = inkSoft,
            )
        }
        // weight(1f) lets the list fill the height left between the top bar and the status and
        // input rows.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            // The hint item exists only while there are no bubbles, and the scroll effect above
            // never runs when the list is empty.
            if (bubbles.isEmpty()) item(content = emptyChatHint)
            items(
                count = bubbles.size,
                key = IndexedItemKey({ index, _ -> index }, bubbles),
                contentType = IndexedItemContentType(bubbles),
                itemContent = IndexedItemContent(bubbles),
            )
        }
        // What the companion is doing, a failed turn, or the reason the chat closed.
        val status = when {
            // Order matters. Failed wins over everything, and a turn error wins over the phase: an
            // Active state with an error and phase Speaking shows the error text.
            state is TextChatState.Failed -> state.message
            active == null -> null
            active.error.isNotBlank() -> active.error
            active.phase == TextChatPhase.Thinking -> companionString(R.string.text_chat_thinking)
            active.phase == TextChatPhase.Speaking -> companionString(R.string.text_chat_speaking)
            else -> null
        }
        // With no status, the row is left out and the list takes its height.
        if (status != null) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(status, color = inkSoft, fontSize = 13.sp, fontFamily = bodySans, modifier = Modifier.weight(1f))
                // Checks the phase, not the chosen status, so the stop link also appears next to
                // an error while the companion is still speaking.
                if (active?.phase == TextChatPhase.Speaking) {
                    Text(companionString(R.string.text_chat_stop), color = coralDeep, fontSize = 13.sp, fontFamily = bodySans, modifier = Modifier.penClick(onStopSpeaking))
                }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(card)
                .padding(start = 18.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(Modifier.weight(1f)) {
                // The placeholder sits under the field in the same Box and shows only while the
                // text is exactly empty, so a single space hides it.
                if (input.isEmpty()) Text(companionString(R.string.text_chat_placeholder), color = inkSoft, fontSize = 16.sp, fontFamily = bodySans)
                // Disabled when the chat is not Active. Text typed during Thinking is kept and can
                // be sent once the phase returns to WaitingForChild.
                BasicTextField(
                    value = input,
                    onValueChange = { input = it },
                    textStyle = TextStyle(color = ink, fontSize = 16.sp, fontFamily = bodySans),
                    cursorBrush = SolidColor(coral),
                    enabled = active != null,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The button stays clickable at all times. send checks canSend, and the coral or line
            // colour only signals whether a tap will send.
            Box(
                Modifier.size(44.dp).clip(CircleShape).background(if (canSend) coral else line).penClick(send),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, companionString(R.string.text_chat_send), Modifier.size(22.dp), tint = card)
            }
        }
    }
}
