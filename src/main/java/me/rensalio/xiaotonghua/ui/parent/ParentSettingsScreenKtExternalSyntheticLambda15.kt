package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.rensalio.xiaotonghua.parent.ParentSettings

public final class ParentSettingsScreenKtExternalSyntheticLambda15(
    public val state: MutableIntState,
    public val function: Function1<*, *>,
    public val settings: ParentSettings,
    public val state1: MutableState<*>,
    public val state2: MutableState<*>,
    public val state3: MutableState<*>,
    public val state4: MutableState<*>,
    public val state5: MutableState<*>,
    public val state6: MutableState<*>
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        // The argument arrives untyped and is cast to Int?; null passes, and a non-Int throws
        // ClassCastException. The nine captured values go in constructor order ahead of it.
        val parentSettingsLambda = ParentSettingsScreenKt.parentSettingsLambda(state, function, settings, state1, state2, state3, state4, state5, state6, o as Int?)
        return parentSettingsLambda
    }
}
