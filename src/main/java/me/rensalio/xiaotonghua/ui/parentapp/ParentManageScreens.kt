/*
 * Stateless Compose screens for the parent side: a menu of management rows, a daily-duration and
 * hour-window editor, a companion voice and facts editor, and an account page for changing the PIN
 * and logging out. Every value these screens show comes in as a parameter, and every edit goes
 * back out through a callback. The caller therefore owns the state and decides what save, back and
 * logout do. The only local state is the unsent fact draft on the voice screen. Chip marks the
 * option that equals the current value, and ManageRow, HourRow and BoxField give the sections a
 * shared card look.
 */
package me.rensalio.xiaotonghua.ui.parentapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.parent.CompanionVoices
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.layout.PhoneColumn
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.card
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.kuaiLe
import me.rensalio.xiaotonghua.ui.theme.leaf
import me.rensalio.xiaotonghua.ui.theme.line

/** 家长端的管理子页：管理入口、时长、语音、账号。 */

@Composable
fun ParentManageScreen(
    onDuration: () -> Unit,
    onVoice: () -> Unit,
    onAccount: () -> Unit,
    onRecharge: () -> Unit,
    onAuthorize: () -> Unit
) {
    // Each menu row forwards its tap to exactly one callback and passes no data. The add-device
    // link below them is the only route to onAuthorize.
    PhoneColumn(horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(36.dp))
        Text(
            companionString(R.string.parent_manage_title),
            color = ink,
            fontSize = 26.sp,
            fontFamily = kuaiLe
        )
        Spacer(Modifier.height(16.dp))
        // Two of these subtitles reuse strings shown elsewhere: parent_duration_auto also appears
        // on the duration screen, and parent_account_keep on the account screen.
        ManageRow(companionString(R.string.parent_row_duration), companionString(R.string.parent_duration_auto), onDuration)
        ManageRow(companionString(R.string.parent_row_voice), companionString(R.string.parent_voice_listen), onVoice)
        ManageRow(companionString(R.string.parent_today_topup), companionString(R.string.parent_recharge_monthly_body), onRecharge)
        ManageRow(companionString(R.string.parent_row_account), companionString(R.string.parent_account_keep), onAccount)
        Spacer(Modifier.height(12.dp))
        Text(
            companionString(R.string.parent_today_add_device),
            modifier = Modifier.penClick(onAuthorize),
            color = leaf,
            fontSize = 14.sp,
            fontFamily = bodySans
        )
        Spacer(Modifier.height(80.dp))
    }
}

@Composable
private fun ManageRow(title: String, subtitle: String, onClick: () -> Unit) {
    // Modifier order matters here. The bottom padding comes before clip, so the 10 dp gap between
    // rows is neither drawn nor clickable. Clip comes before background, so the fill gets the
    // rounded corners. penClick comes before the inner 16 dp padding, so a tap anywhere inside the
    // card counts, including its padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(card)
            .border(1.dp, line, RoundedCornerShape(18.dp))
            .penClick(onClick)
            .padding(16.dp)
    ) {
        Text(title, color = ink, fontSize = 16.sp, fontFamily = bodySans)
        Spacer(Modifier.height(4.dp))
        Text(subtitle, color = inkSoft, fontSize = 13.sp, fontFamily = bodySans)
    }
}

@Composable
fun ParentDurationScreen(
    dailyMinutes: Int,
    weekdayStart: Int,
    weekdayEnd: Int,
    weekendStart: Int,
    weekendEnd: Int,
    onMinutes: (Int) -> Unit,
    onWeekdayStart: (Int) -> Unit,
    onWeekdayEnd: (Int) -> Unit,
    onWeekendStart: (Int) -> Unit,
    onWeekendEnd: (Int) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit
) {
    // Nothing picked here is stored locally. Each chip reports its value straight to its callback,
    // and onSave takes no arguments. The caller must therefore have collected the minutes and the
    // four hours from those callbacks before saving.
    PhoneColumn(horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(28.dp))
        Text("返回", modifier = Modifier.penClick(onBack), color = inkSoft, fontSize = 14.sp, fontFamily = bodySans)
        Spacer(Modifier.height(12.dp))
        Text(
            companionString(R.string.parent_duration_title),
            color = ink,
            fontSize = 26.sp,
            fontFamily = kuaiLe
        )
        Spacer(Modifier.height(8.dp))
        Text(
            companionString(R.string.parent_duration_hint),
            color = inkSoft,
            fontSize = 14.sp,
            fontFamily = bodySans
        )
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only these four presets can be chosen here. A dailyMinutes outside the list, such as
            // 25, still reaches the screen, but no chip is highlighted.
            listOf(10, 15, 20, 30).forEach { m ->
                Chip("$m 分钟", dailyMinutes == m) { onMinutes(m) }
            }
        }
        Spacer(Modifier.height(20.dp))
        Text(
            companionString(R.string.parent_duration_window),
            color = ink,
            fontSize = 20.sp,
            fontFamily = kuaiLe
        )
        Spacer(Modifier.height(8.dp))
        Text(companionString(R.string.parent_duration_weekday), color = inkSoft, fontSize = 13.sp, fontFamily = bodySans)
        // HourRow is called twice with separate values and callbacks, so the weekday and weekend
        // windows never share a selection.
        HourRow(weekdayStart, weekdayEnd, onWeekdayStart, onWeekdayEnd)
        Spacer(Modifier.height(12.dp))
        Text(companionString(R.string.parent_duration_weekend), color = inkSoft, fontSize = 13.sp, fontFamily = bodySans)
        HourRow(weekendStart, weekendEnd, onWeekendStart, onWeekendEnd)
        Spacer(Modifier.height(12.dp))
        Text(
            companionString(R.string.parent_duration_auto),
            color = inkSoft,
            fontSize = 13.sp,
            fontFamily = bodySans
        )
        Spacer(Modifier.height(24.dp))
        ParentPrimaryButton(companionString(R.string.parent_duration_save), true, leaf, onSave)
        Spacer(Modifier.height(80.dp))
    }
}

@Composable
private fun HourRow(start: Int, end: Int, onStart: (Int) -> Unit, onEnd: (Int) -> Unit) {
    // HourRow emits straight into the caller's column with no wrapper of its own. The label always
    // shows the real values even when they are not presets. For example, start 8 and end 22
    // display as "8:00 – 22:00" with no chip highlighted.
    Text("$start:00 – $end:00", color = ink, fontSize = 16.sp, fontFamily = bodySans)
    Spacer(Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Start choices are 7, 9, 16 and 18, and end choices are 18 to 21. Hour 18 appears in both
        // rows, but each row compares against its own value. With start 18 and end 20, only the
        // first row's 18 chip is lit.
        listOf(7, 9, 16, 18).forEach { h -> Chip("$h:00", start == h) { onStart(h) } }
    }
    Spacer(Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf(18, 19, 20, 21).forEach { h -> Chip("到 $h:00", end == h) { onEnd(h) } }
    }
}

@Composable
fun ParentVoiceScreen(
    voiceId: String,
    facts: List<String>,
    onVoice: (String) -> Unit,
    onAddFact: (String) -> Unit,
    onRemoveFact: (Int) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit
) {
    // The draft lives in remember rather than rememberSaveable. It survives recomposition but
    // resets to empty when the screen leaves the composition or the activity is recreated.
    var draft by remember { mutableStateOf("") }
    // The label and hint come from the resolved voice. The chips below instead compare the raw
    // voiceId with each entry's id, so the highlight depends on voiceId matching an id exactly.
    val voice = CompanionVoices.resolve(voiceId)
    PhoneColumn(horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(28.dp))
        Text("返回", modifier = Modifier.penClick(onBack), color = inkSoft, fontSize = 14.sp, fontFamily = bodySans)
        Spacer(Modifier.height(12.dp))
        Text(companionString(R.string.parent_voice_title), color = ink, fontSize = 26.sp, fontFamily = kuaiLe)
        Spacer(Modifier.height(8.dp))
        Text("小安 · ${voice.label}", color = ink, fontSize = 16.sp, fontFamily = bodySans)
        Text(voice.hint, color = inkSoft, fontSize = 13.sp, fontFamily = bodySans)
        Spacer(Modifier.height(12.dp))
        Text(companionString(R.string.parent_voice_mood), color = inkSoft, fontSize = 13.sp, fontFamily = bodySans)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CompanionVoices.ALL.forEach { v -> Chip(v.label, v.id == voiceId) { onVoice(v.id) } }
        }
        Spacer(Modifier.height(20.dp))
        Text(companionString(R.string.parent_voice_facts), color = ink, fontSize = 20.sp, fontFamily = kuaiLe)
        // Removal is by position. Tapping 删 on the third fact calls onRemoveFact(2), so the caller
        // must remove from the same list, in the same order, that it passed in.
        facts.forEachIndexed { i, f ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives the fact text all the width left after 删. Long facts therefore
                // wrap, and the delete word stays at the right edge.
                Text(f, modifier = Modifier.weight(1f), color = ink, fontSize = 15.sp, fontFamily = bodySans)
                Text("删", modifier = Modifier.penClick { onRemoveFact(i) }, color = inkSoft, fontSize = 13.sp, fontFamily = bodySans)
            }
        }
        Spacer(Modifier.height(8.dp))
        BasicTextField(
            value = draft,
            onValueChange = { draft = it.take(20) },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = ink, fontSize = 15.sp, fontFamily = bodySans),
            cursorBrush = SolidColor(ink),
            decorationBox = { inner ->
                BoxField {
                    // The placeholder shows only while the draft is empty. It is emitted before
                    // inner(), so the field's text and cursor draw over it.
                    if (draft.isEmpty()) {
                        Text(companionString(R.string.parent_voice_fact_hint), color = inkSoft, fontSize = 14.sp, fontFamily = bodySans)
                    }
                    inner()
                }
            }
        )
        Spacer(Modifier.height(8.dp))
        Text(
            companionString(R.string.parent_voice_add),
            modifier = Modifier.penClick {
                // The draft goes out unchanged, including when it is empty, and is then cleared.
                // Any trimming or rejection is left to onAddFact.
                onAddFact(draft)
                draft = ""
            },
            color = leaf,
            fontSize = 14.sp,
            fontFamily = bodySans
        )
        Spacer(Modifier.height(8.dp))
        Text(companionString(R.string.parent_voice_facts_hint), color = inkSoft, fontSize = 12.sp, fontFamily = bodySans)
        Spacer(Modifier.height(24.dp))
        ParentPrimaryButton(companionString(R.string.parent_duration_save), true, leaf, onSave)
        Spacer(Modifier.height(80.dp))
    }
}

/**
 * pinDraft is owned by the caller. Every keystroke goes to onPin as raw text, and the screen shows
 * whatever value comes back.
 */
@Composable
fun ParentAccountScreen(
    phone: String,
    pinDraft: String,
    onPin: (String) -> Unit,
    onSavePin: () -> Unit,
    onLogout: () -> Unit,
    onBack: () -> Unit
) {
    PhoneColumn(horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(28.dp))
        Text("返回", modifier = Modifier.penClick(onBack), color = inkSoft, fontSize = 14.sp, fontFamily = bodySans)
        Spacer(Modifier.height(12.dp))
        Text(companionString(R.string.parent_account_title), color = ink, fontSize = 26.sp, fontFamily = kuaiLe)
        Spacer(Modifier.height(16.dp))
        Text(companionString(R.string.parent_account_phone), color = inkSoft, fontSize = 13.sp, fontFamily = bodySans)
        // maskPhone turns "13812345678" into "138****5678". Input of exactly seven characters,
        // such as "1234567", becomes "123****4567", and anything shorter, such as "12345", is
        // shown unchanged.
        Text(maskPhone(phone), color = ink, fontSize = 18.sp, fontFamily = bodySans)
        Spacer(Modifier.height(8.dp))
        Text(companionString(R.string.parent_account_keep), color = inkSoft, fontSize = 13.sp, fontFamily = bodySans)
        Spacer(Modifier.height(16.dp))
        Text(companionString(R.string.parent_account_pin), color = ink, fontSize = 20.sp, fontFamily = kuaiLe)
        Text(companionString(R.string.parent_account_pin_hint), color = inkSoft, fontSize = 13.sp, fontFamily = bodySans)
        Spacer(Modifier.height(8.dp))
        BasicTextField(
            value = pinDraft,
            onValueChange = onPin,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = ink, fontSize = 20.sp, fontFamily = kuaiLe),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            cursorBrush = SolidColor(ink)
        )
        Spacer(Modifier.height(8.dp))
        // The flag passed here is true only when the draft length equals ParentSettings.PIN_LENGTH
        // exactly. A draft one character short or one over yields false, unlike the other screens'
        // buttons, which always pass true.
        ParentPrimaryButton(companionString(R.string.parent_account_pin_change), pinDraft.length == ParentSettings.PIN_LENGTH, leaf, onSavePin)
        Spacer(Modifier.height(20.dp))
        Text(companionString(R.string.parent_account_data), color = ink, fontSize = 20.sp, fontFamily = kuaiLe)
        Text(companionString(R.string.parent_account_data_body), color = inkSoft, fontSize = 13.sp, fontFamily = bodySans)
        Spacer(Modifier.height(24.dp))
        Text(
            companionString(R.string.parent_account_logout),
            modifier = Modifier.penClick(onLogout),
            color = inkSoft,
            fontSize = 15.sp,
            fontFamily = bodySans
        )
        Spacer(Modifier.height(80.dp))
    }
}

@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip inverts its colours: leaf fill and border with card-coloured text. An
    // unselected chip has a card fill, a line-coloured border and ink text. As in ManageRow,
    // penClick comes before the inner padding, so the whole pill is tappable.
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) leaf else card)
            .border(1.dp, if (selected) leaf else line, RoundedCornerShape(14.dp))
            .penClick(onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (selected) card else ink,
        fontSize = 13.sp,
        fontFamily = bodySans
    )
}

@Composable
internal fun BoxField(content: @Composable () -> Unit) {
    // BoxField gives its content the same rounded card, border and fill as the chips, with 12 dp
    // inner padding. The voice screen uses it as the text field's decoration, so the typed text
    // and placeholder sit inside that padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(card)
            .border(1.dp, line, RoundedCornerShape(14.dp))
            .padding(12.dp)
    ) { content() }
}

/** Shows only the first 3 and last 4 digits; shorter numbers are shown as is. */
private fun maskPhone(phone: String): String =
    if (phone.length >= 7) phone.take(3) + "****" + phone.takeLast(4) else phone
