package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.rensalio.xiaotonghua.parent.ParentSettings

public final class ParentSettingsScreenKtExternalSyntheticLambda19(
    public val state: MutableState<*>,
    public val function: Function1<*, *>,
    public val settings: ParentSettings,
    public val state1: MutableState<*>,
    public val state2: MutableState<*>,
    public val state3: MutableState<*>,
    public val state4: MutableIntState,
    public val state5: MutableState<*>,
    public val state6: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Takes no call-time argument; everything the target needs is captured at construction.
        // Nine values are forwarded in the order the target's parameter list declares.
        return ParentSettingsScreenKt.`parentSettingsLambda$24$lambda$52`(state, function, settings, state1, state2, state3, state4, state5, state6)
    }
}
