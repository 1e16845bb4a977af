package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.rensalio.xiaotonghua.parent.ParentSettings

public final class ParentSettingsScreenKtExternalSyntheticLambda29(
    public val function: Function0<*>,
    public val function1: Function1<*, *>,
    public val settings: ParentSettings,
    public val state: MutableState<*>,
    public val state1: MutableState<*>,
    public val state2: MutableState<*>,
    public val state3: MutableIntState,
    public val state4: MutableState<*>,
    public val state5: MutableState<*>,
    public val state6: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Carries a Function0 and a Function1 ahead of the settings; both are forwarded uninvoked,
        // so whether either runs is decided by the target, not here.
        return ParentSettingsScreenKt.`parentSettingsLambda$24$lambda$49`(function, function1, settings, state, state1, state2, state3, state4, state5, state6)
    }
}
