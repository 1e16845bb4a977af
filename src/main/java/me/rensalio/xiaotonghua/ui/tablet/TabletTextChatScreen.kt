/*
 * Renders the tablet text-chat screen for an active chat: a top bar with the companion portrait
 * and a pill that returns to voice, a scrolling area showing only the latest child message and the
 * latest assistant reply, a row of suggestion chips, and a single-line input bar with a round send
 * button. The draft text is the only state held here; the conversation, its phase and all side
 * effects belong to the caller through onSend and onSwitchToCall. Every path that sends, whether
 * the keyboard action, the button or a chip, checks that the phase is WaitingForChild before
 * calling onSend. The phase also picks the reply placeholder and disables typing while Thinking.
 */
package me.rensalio.xiaotonghua.ui.tablet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.chat.TextChatState
import me.rensalio.xiaotonghua.chat.TextChatPhase
import me.rensalio.xiaotonghua.llm.ChatRole
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanPortrait
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.card
import me.rensalio.xiaotonghua.ui.theme.coral
import me.rensalio.xiaotonghua.ui.theme.cream
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.kuaiLe
import me.rensalio.xiaotonghua.ui.theme.line

/**
 * The caller supplies a fresh Active state on each change, and this function recomposes from it;
 * nothing about the conversation is stored locally.
 */
@Composable
fun TabletTextChatScreen(
    state: TextChatState.Active,
    onSend: (String) -> Unit,
    onSwitchToCall: () -> Unit,
) {
    // Held with remember, so the draft survives recomposition but not leaving the composition or a
    // configuration change.
    var input by remember { mutableStateOf("") }
    // Recomputed on every recomposition, so the keyboard Send action and the button both see the
    // current phase and draft. Example: "hi" while Thinking gives false; "   " while
    // WaitingForChild gives false because isNotBlank rejects whitespace.
    val canSend = state.phase == TextChatPhase.WaitingForChild && input.isNotBlank()
    // lastOrNull searches from the end, so only the newest bubble of each role is shown and
    // earlier history is never drawn; with no bubbles both values are null.
    val lastUser = state.bubbles.lastOrNull { it.role == ChatRole.User }
    val lastAi = state.bubbles.lastOrNull { it.role == ChatRole.Assistant }
    // Three fixed chip labels, resolved again on each recomposition; the same strings are what a
    // chip tap sends.
    val suggestions = listOf(
        companionString(R.string.tablet_chip_dino),
        companionString(R.string.tablet_chip_song),
        companionString(R.string.tablet_chip_sleep),
    )

    // imePadding shrinks the layout when the soft keyboard opens, which keeps the input bar at the
    // bottom above the keyboard.
    Box(
        Modifier
            .fillMaxSize()
            .background(cream)
            .imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn caps the content at 1280dp on wide screens, and the outer Box's TopCenter
        // alignment centres that capped column.
        Column(
            Modifier
                .widthIn(max = 1280.dp)
                .fillMaxWidth()
                .fillMaxHeight(),
        ) {
            // Top bar: still call + back-to-voice toggle
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(card)
                    .padding(horizontal = 40.dp, vertical = 20.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        XiaoanPortrait(XiaoanMood.Idle, size = 56.dp)
                        Spacer(Modifier.width(16.dp))
                        Column {
                            Text(
                                companionString(R.string.tablet_still_call),
                                color = ink,
                                fontSize = 26.sp,
                                fontFamily = kuaiLe,
                            )
                            Text(
                                companionString(R.string.tablet_still_call_hint),
                                color = inkSoft,
                                fontSize = 18.sp,
                                fontFamily = bodySans,
                            )
                        }
                    }
                    // The whole pill is the tap target, and onSwitchToCall runs with no phase
                    // check, so switching works even while a reply is pending.
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(44.dp))
                            .background(coral)
                            .penClick { onSwitchToCall() }
                            .padding(horizontal = 30.dp, vertical = 18.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // No content description because the Text beside it already labels the
                        // pill.
                        Icon(
                            Icons.Filled.Mic, contentDescription = null,
                            modifier = Modifier.size(30.dp), tint = card,
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(
                            companionString(R.string.tablet_back_voice),
                            color = card,
                            fontSize = 26.sp,
                            fontFamily = kuaiLe,
                        )
                    }
                }
            }

            // Content column — child's words large, xiaoan as portrait card
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 120.dp, vertical = 24.dp),
            ) {
                // The "you wrote" block appears only after the child has sent something; on an
                // empty chat the column starts with the reply row.
                if (lastUser != null) {
                    Column(
                        Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.End,
                    ) {
                        Text(
                            companionString(R.string.tablet_you_wrote),
                            color = inkSoft,
                            fontSize = 20.sp,
                            fontFamily = bodySans,
                        )
                        Spacer(Modifier.height(8.dp))
                        // fillMaxWidth together with TextAlign.End makes long messages wrap with
                        // every line flush to the end edge, not only the first.
                        Text(
                            lastUser.text,
                            color = ink,
                            fontSize = 30.sp,
                            fontFamily = bodySans,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.End,
                        )
                    }
                    Spacer(Modifier.height(36.dp))
                }

                // Xiaoan response — portrait + big bubble
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    XiaoanPortrait(XiaoanMood.Listening, size = 88.dp)
                    Spacer(Modifier.width(20.dp))
                    // weight(1f) lets the reply take the width left after the 88dp portrait and
                    // 20dp spacer; the top padding moves the label down beside the portrait.
                    Column(Modifier.weight(1f).padding(top = 26.dp)) {
                        Text(
                            companionString(R.string.tablet_xiaoan_says),
                            color = inkSoft,
                            fontSize = 20.sp,
                            fontFamily = bodySans,
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(
                            when {
                                // An existing reply always wins, so while Thinking after an
                                // earlier answer the previous answer stays on screen. The thinking
                                // text appears only before the first assistant bubble, and the
                                // empty hint appears when there is no reply and the phase is not
                                // Thinking.
                                lastAi != null -> lastAi.text
                                state.phase == TextChatPhase.Thinking ->
                                    companionString(R.string.text_chat_thinking)
                                else ->
                                    companionString(R.string.text_chat_empty_hint)
                            },
                            color = ink,
                            fontSize = 34.sp,
                            fontFamily = kuaiLe,
                            lineHeight = 51.sp,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }

            // Sits outside the scrolling column, so the chips stay pinned above the input bar
            // however long the reply is.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 120.dp, end = 120.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                suggestions.forEach { s ->
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(32.dp))
                            .background(card)
                            .border(2.dp, line, RoundedCornerShape(32.dp))
                            .penClick {
                                // A chip sends its own label directly, skipping canSend and
                                // leaving the typed draft untouched; taps in any other phase do
                                // nothing.
                                if (state.phase == TextChatPhase.WaitingForChild) {
                                    onSend(s)
                                }
                            }
                            .padding(horizontal = 26.dp, vertical = 14.dp),
                    ) {
                        Text(
                            s,
                            color = ink,
                            fontSize = 22.sp,
                            fontFamily = bodySans,
                        )
                    }
                }
            }

            // Input bar
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 100.dp, end = 100.dp, bottom = 28.dp)
                    .clip(RoundedCornerShape(60.dp))
                    .background(card)
                    .border(2.dp, line, RoundedCornerShape(60.dp))
                    .padding(start = 40.dp, end = 24.dp, top = 24.dp, bottom = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the field all width not used by the spacer and the 84dp button;
                // the Box stacks the hint beneath the field.
                Box(Modifier.weight(1f)) {
                    // The hint shows only for an exactly empty draft, so a draft of spaces hides
                    // it even though it still cannot be sent.
                    if (input.isEmpty()) {
                        Text(
                            companionString(R.string.tablet_input_hint),
                            color = inkSoft,
                            fontSize = 28.sp,
                            fontFamily = bodySans,
                        )
                    }
                    // Disabled only while Thinking; in a phase that is neither Thinking nor
                    // WaitingForChild the child can still type, but canSend blocks sending.
                    BasicTextField(
                        value = input,
                        onValueChange = { input = it },
                        textStyle = TextStyle(
                            color = ink,
                            fontSize = 28.sp,
                            fontFamily = bodySans,
                        ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = {
                            if (canSend) {
                                // The draft goes out as typed, without trimming; input is read
                                // here before the next line clears it.
                                onSend(input)
                                // Clearing right after the hand-off empties the field, which
                                // brings the hint back and turns canSend false for the next
                                // recomposition.
                                input = ""
                            }
                        }),
                        singleLine = true,
                        cursorBrush = SolidColor(coral),
                        enabled = state.phase != TextChatPhase.Thinking,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Spacer(Modifier.width(20.dp))
                // Repeats the keyboard Send logic so either path behaves the same; the button
                // looks identical whether or not sending is allowed, and a tap that fails canSend
                // is silently ignored.
                Box(
                    Modifier
                        .size(84.dp)
                        .clip(CircleShape)
                        .background(coral)
                        .penClick {
                            if (canSend) {
                                onSend(input)
                                input = ""
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is the button's only visible label, so it carries the send
                    // description for accessibility.
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        contentDescription = companionString(R.string.text_chat_send),
                        modifier = Modifier.size(36.dp),
                        tint = card,
                    )
                }
            }
        }
    }
}
