package me.rensalio.xiaotonghua.ui.call

import androidx.compose.runtime.Composer
import me.rensalio.xiaotonghua.call.CallState

/** 重组时以捕获的参数重新调用通话界面。 */
internal class InCallScreenLambda2(private val state: CallState, private val flags: Int, private val onFirst: () -> Unit, private val onSecond: () -> Unit, private val tight: Boolean, private val onThird: () -> Unit, private val changed: Int) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // Arguments keep constructor order, then the received composer and integer. The three
        // callbacks share a type, so swapping them still compiles.
        inCallScreen2(
            state,
            flags,
            onFirst,
            onSecond,
            tight,
            onThird,
            changed,
            p1,
            p2
        );
    }
}
