package me.rensalio.xiaotonghua.ui.parent

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/** Stops any running voice test when the effect leaves the composition. */
internal class VoiceTestDisposable(
  private val voiceJob: MutableState<Job?>,
  private val activeTts: MutableState<TextToSpeech?>
) : DisposableEffectResult {
  /**
   * This also runs when the effect's keys change, so a test started under the old keys stops
   * before the new effect starts.
   */
  override fun dispose() {
    stopVoiceTest(voiceJob, activeTts)
  }
}
