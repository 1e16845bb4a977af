/*
 * Draws the text-chat screen as a navigation destination, passing the current chat state and
 * whether a Bailian key is set from the supplied State holders. Each user action is wired to the
 * activity's view model, except switching to voice.
 */
package me.rensalio.xiaotonghua

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import me.rensalio.xiaotonghua.chat.TextChatState
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.ui.chat.TextChatScreen

internal class MainActivityTextChatContent(
    private val activity: MainActivity,
    private val textChatState: State<TextChatState>,
    private val settings: State<ParentSettings>,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        TextChatScreen(
            state = textChatState.value,
            hasBailianKey = settings.value.hasBailianKey,
            onSend = activity.viewModel::sendText,
            onSetTts = activity.viewModel::setTextTtsEnabled,
            onStopSpeaking = activity.viewModel::stopTextSpeaking,
            onBack = activity.viewModel::endTextChat,
            onSwitchToVoice = activity::requestMicAndCall,
            onOpenSettings = {
                activity.viewModel.dismissGate()
                activity.viewModel.endTextChat()
            },
        )
    }
}
