package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.rensalio.xiaotonghua.parent.ParentSettings

public final class ParentSettingsScreenKtExternalSyntheticLambda23(
    public val function: Function1<*, *>,
    public val settings: ParentSettings,
    public val state: MutableState<*>,
    public val state1: MutableState<*>,
    public val state2: MutableState<*>,
    public val state3: MutableIntState,
    public val state4: MutableState<*>,
    public val state5: MutableState<*>,
    public val state6: MutableState<*>,
    public val state7: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Invoked with no argument. Holds seven MutableState<*> and one MutableIntState; the
        // MutableIntState sits sixth and stays there so the positional call still lines up.
        return ParentSettingsScreenKt.`parentSettingsLambda$wecChinese$29$lambda$27`(function, settings, state, state1, state2, state3, state4, state5, state6, state7)
    }
}
