/*
 * Passes the given voiceprint snapshot and open callback straight to VoiceprintEntryCard, as a
 * composable object, with a positional true argument.
 */
package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.Composable
import me.rensalio.xiaotonghua.voiceprint.VoiceprintSnapshot

internal class PhoneParentSettingsVoiceprint(
  private val voiceprintSnapshot: VoiceprintSnapshot,
  private val onOpenVoiceprint: () -> Unit,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    VoiceprintEntryCard(
      snapshot = voiceprintSnapshot,
      onOpen = onOpenVoiceprint,
      true,
    )
  }
}
