package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.rensalio.xiaotonghua.parent.ParentSettings

public final class ParentSettingsScreenKtExternalSyntheticLambda16(
    public val state: MutableState<*>,
    public val function: Function1<*, *>,
    public val settings: ParentSettings,
    public val state1: MutableState<*>,
    public val state2: MutableState<*>,
    public val state3: MutableState<*>,
    public val state4: MutableIntState,
    public val state5: MutableState<*>,
    public val state6: MutableState<*>
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        // Casts to Boolean?, so null reaches the target unchanged and anything non-Boolean throws.
        // Adjacent MutableState<*> fields share one type, so swapping two still compiles.
        return ParentSettingsScreenKt.`parentSettingsLambda$24$lambda$40`(state, function, settings, state1, state2, state3, state4, state5, state6, o as Boolean?)
    }
}
