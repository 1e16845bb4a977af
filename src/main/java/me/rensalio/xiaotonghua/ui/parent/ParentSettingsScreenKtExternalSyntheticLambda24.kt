package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.rensalio.xiaotonghua.parent.ParentSettings

public final class ParentSettingsScreenKtExternalSyntheticLambda24(
    public val state: MutableState<*>,
    public val scope: CoroutineScope,
    public val state1: MutableState<*>,
    public val state2: MutableState<*>,
    public val settings: ParentSettings,
    public val state3: MutableState<*>,
    public val state4: MutableState<*>,
    public val state5: MutableState<*>,
    public val state6: MutableIntState,
    public val state7: MutableState<*>,
    public val state8: MutableState<*>,
    public val state9: MutableState<*>,
    public val function: Function1<*, *>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Holds the CoroutineScope only to pass it on; this class never launches in it or cancels
        // it, so its lifetime belongs to the caller that created it.
        return ParentSettingsScreenKt.`parentSettingsLambda$wecChinese$29$lambda$28`(state, scope, state1, state2, settings, state3, state4, state5, state6, state7, state8, state9, function)
    }
}
