package me.rensalio.xiaotonghua.ui.pairing

import android.os.SystemClock
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import me.rensalio.xiaotonghua.ui.form.FormFactor
import me.rensalio.xiaotonghua.ui.tablet.TabletPairingScreen
import me.rensalio.xiaotonghua.ui.watch.WatchPairingScreen

/** Long a press must hold to trip the hidden debug pair affordance. */
private const val DebugPairHoldMs = 3_000L

/**
 * Pairing screen. Shows [pairingCode] using the layout that fits the device's
 * form factor (watch, tablet or phone). [onDebugPaired] is not used here.
 */
@Composable
fun KidPairingScreen(
    pairingCode: String,
    onDebugPaired: () -> Unit,
) {
    // Watch is checked before tablet, so a device that matches both gets the watch layout. Phone
    // is the fallback.
    when {
        FormFactor.isWatch() -> WatchPairingScreen(pairingCode, Modifier)
        FormFactor.isTablet() -> TabletPairingScreen(pairingCode, Modifier)
        else -> PhonePairingScreen(pairingCode, Modifier)
    }
}

/**
 * Debug affordance: a press held for at least [DebugPairHoldMs] and then
 * released calls [onPaired]. Shorter presses, and presses that are cancelled
 * instead of released, do nothing.
 */
fun Modifier.debugHoldToPair(onPaired: () -> Unit): Modifier = pointerInput(onPaired) {
    // Keyed on onPaired, so gesture detection restarts with the new callback when it changes.
    detectTapGestures(
        onPress = {
            val start = SystemClock.elapsedRealtime()
            val released = tryAwaitRelease()
            if (released && SystemClock.elapsedRealtime() - start >= DebugPairHoldMs) {
                onPaired()
            }
        },
    )
}
