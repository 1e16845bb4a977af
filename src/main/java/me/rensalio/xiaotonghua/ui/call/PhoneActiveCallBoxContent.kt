/*
 * Lays out the body of a phone's active call screen inside a BoxWithConstraints. The class stores
 * the call's display state and callbacks at construction. Its invoke reads the box's maxHeight,
 * picks every gap and size from that height, and stacks these in one centered column: status pill,
 * avatar, optional waveform, reply text, captions toggle, hang-up button and switch-to-text row.
 * Nothing is remembered, so sizes are recomputed on each composition. A non-null failed changes
 * two labels and drops the switch-to-text row, while hideCaptions changes only the reply text's
 * style. HangupIconContent draws the icon inside the hang-up button.
 */
package me.rensalio.xiaotonghua.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.call.CallState
import me.rensalio.xiaotonghua.ui.character.XiaoanMood
import me.rensalio.xiaotonghua.ui.character.XiaoanWithHalo
import me.rensalio.xiaotonghua.ui.components.CallCaptionsToggle
import me.rensalio.xiaotonghua.ui.components.PenCircleButton
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.copy.companionString
import me.rensalio.xiaotonghua.ui.theme.blush
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.card
import me.rensalio.xiaotonghua.ui.theme.coralDeep
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft
import me.rensalio.xiaotonghua.ui.theme.kuaiLe
import me.rensalio.xiaotonghua.ui.theme.leaf
import me.rensalio.xiaotonghua.ui.theme.leafDeep
import me.rensalio.xiaotonghua.ui.theme.line as lineColor
import me.rensalio.xiaotonghua.ui.theme.listenPill

// Body of the active call box on phones. The layout steps down in two tiers
// of available height: compact below 700.dp, tight below 520.dp.
internal class PhoneActiveCallBoxContent(
    private val mood: XiaoanMood,
    private val hideCaptions: Boolean,
    private val line: String,
    private val showCallCaptions: Boolean,
    private val onToggleCallCaptions: () -> Unit,
    private val onHangup: () -> Unit,
    private val failed: CallState.Failed?,
    private val onSwitchToText: () -> Unit,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxWithConstraintsScope) {
        // The height is the enclosing box's constraint, not the screen's, so the same device can
        // get different tiers depending on where the box is placed.
        val maxHeight = boxScope.maxHeight
        val compact = maxHeight < 700.dp
        // Tight implies compact because 520 is below 700, so each chained if tests tight first;
        // for example 600.dp gives the compact values and 480.dp gives the tight ones.
        val tight = maxHeight < 520.dp
        val gapLg = if (tight) 4.dp else if (compact) 8.dp else 28.dp
        val gapMd = if (tight) 4.dp else if (compact) 8.dp else 32.dp
        val avatarW = if (tight) 100.dp else if (compact) 140.dp else 180.dp
        val avatarH = if (tight) 76.dp else if (compact) 104.dp else 132.dp
        // The dial has only two sizes, so a compact but not tight height still gets 92.dp.
        val dialSize = if (tight) 68.dp else 92.dp
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 24.dp, top = 0.dp, end = 24.dp, bottom = if (tight) 8.dp else if (compact) 12.dp else 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(gapLg))
            // Status pill: "listening", or the failure notice once the call failed.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(listenPill)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot stays leaf-coloured even when the pill shows the failure text.
                Box(Modifier.size(9.dp).clip(CircleShape).background(leaf))
                Spacer(Modifier.width(8.dp))
                Text(
                    if (failed != null) companionString(R.string.call_failed) else companionString(R.string.incall_listening),
                    color = leafDeep,
                    fontSize = 13.sp,
                    fontFamily = bodySans,
                )
            }
            Spacer(Modifier.height(gapMd))
            // avatarW is passed as the overall halo size and avatarH as the portrait size, so the
            // portrait sits inside a larger halo at every tier.
            XiaoanWithHalo(
                mood = mood,
                size = avatarW,
                portraitSize = avatarH,
                haloColor = blush,
            )
            // The waveform only fits at full height.
            if (!compact) {
                // Because the spacer sits inside the if, compact layouts lose both the waveform
                // and its gap.
                Spacer(Modifier.height(gapMd))
                Waveform()
            }
            Spacer(Modifier.height(gapMd))
            // The reply text takes the remaining height between the avatar and
            // the controls, so the controls stay in place whatever its length.
            // With captions hidden the reply shrinks to small body text; shown, it uses the larger
            // kuaiLe face.
            val replySize = if (hideCaptions) {
                    // Example: hideCaptions true and tight gives 15.sp text on 22.sp lines;
                    // hideCaptions false at full height gives 26.sp on 39.sp.
                    if (tight) 15.sp else 16.sp
                } else if (tight) 22.sp else 26.sp
            val replyLine = if (hideCaptions) {
                    if (tight) 22.sp else 24.sp
                } else if (tight) 32.sp else 39.sp
            val replyFamily: FontFamily = if (hideCaptions) bodySans else kuaiLe
            CallReplySlot(
                text = line,
                fontSize = replySize,
                lineHeight = replyLine,
                modifier = Modifier.weight(1f).height(0.dp).width(300.dp),
                color = if (hideCaptions) inkSoft else ink,
                fontFamily = replyFamily,
            )
            Spacer(Modifier.height(if (tight) 8.dp else if (compact) 12.dp else 16.dp))
            // The toggle takes the inverse flag, so listenOnly is true when call captions are
            // hidden.
            CallCaptionsToggle(
                listenOnly = !showCallCaptions,
                onClick = onToggleCallCaptions,
            )
            Spacer(Modifier.height(if (tight) 8.dp else if (compact) 12.dp else 24.dp))
            // The same onHangup callback fires whether the label below reads hang-up or the
            // failure retry text.
            PenCircleButton(size = dialSize, color = coralDeep, onClick = onHangup) {
                HangupIconContent(tight)
            }
            Spacer(Modifier.height(if (tight) 8.dp else 12.dp))
            Text(
                if (failed != null) companionString(R.string.call_failed_retry) else companionString(R.string.hangup),
                color = inkSoft,
                fontSize = if (tight) 12.sp else 14.sp,
                fontFamily = bodySans,
            )
            // The switch-to-text button is only offered while the call hasn't failed.
            if (failed == null) {
                // This spacer is inside the failed check, so on failure the label is followed
                // directly by the bottom spacer.
                Spacer(Modifier.height(if (tight) 8.dp else if (compact) 12.dp else 24.dp))
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(26.dp))
                        .background(card)
                        .border(2.dp, lineColor, RoundedCornerShape(26.dp))
                        .penClick(onSwitchToText)
                        .padding(horizontal = 22.dp, vertical = if (tight) 8.dp else 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no content description because the text beside it already names
                    // the action.
                    Icon(Icons.Filled.Keyboard, null, Modifier.size(20.dp), tint = coralDeep)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        companionString(R.string.switch_to_text),
                        color = ink,
                        fontSize = 15.sp,
                        fontFamily = bodySans,
                    )
                }
            }
            // The bottom spacer uses the same three tiers as the other spacers, dropping from
            // 44.dp to 16.dp or 8.dp.
            Spacer(Modifier.height(if (tight) 8.dp else if (compact) 16.dp else 44.dp))
        }
    }
}

// Icon inside the hang-up button, smaller in the tight layout.
@Composable
internal fun HangupIconContent(tight: Boolean) {
    // The hang-up string serves as the content description, so accessibility services announce the
    // icon-only button.
    Icon(
        Icons.Filled.CallEnd,
        companionString(R.string.hangup),
        Modifier.size(if (tight) 34.dp else 40.dp),
        tint = Color.White,
    )
}
