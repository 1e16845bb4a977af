package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.rensalio.xiaotonghua.parent.ParentSettings

public final class ParentSettingsScreenKtExternalSyntheticLambda20(
    public val state: MutableState<*>,
    public val function: Function1<*, *>,
    public val settings: ParentSettings,
    public val state1: MutableState<*>,
    public val state2: MutableState<*>,
    public val state3: MutableIntState,
    public val state4: MutableState<*>,
    public val state5: MutableState<*>,
    public val state6: MutableState<*>
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        // The String? cast lets null through to the target; any other non-null type fails here
        // with ClassCastException before the target runs or touches state.
        return ParentSettingsScreenKt.`parentSettingsLambda$wecChinese$29$lambda$25`(state, function, settings, state1, state2, state3, state4, state5, state6, o as String?)
    }
}
