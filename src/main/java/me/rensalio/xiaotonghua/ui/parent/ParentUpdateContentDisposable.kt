/*
 * Unregisters a lifecycle observer from its owner when the Compose effect that returns this object
 * is disposed.
 */
package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ParentUpdateContentDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver
) : DisposableEffectResult {
  /**
   * Compose calls this when the effect leaves the composition or restarts on changed keys.
   */
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
