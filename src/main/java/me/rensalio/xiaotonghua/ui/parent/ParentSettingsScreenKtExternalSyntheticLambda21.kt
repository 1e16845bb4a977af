package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.Composer
import me.rensalio.xiaotonghua.english.EnglishPlayUi
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.voiceprint.VoiceprintHub

public final class ParentSettingsScreenKtExternalSyntheticLambda21(
    public val settings: ParentSettings,
    public val list: List<*>,
    public val ui: EnglishPlayUi,
    public val function: Function1<*, *>,
    public val function1: Function1<*, *>,
    public val function2: Function2<*, *, *>,
    public val function3: Function1<*, *>,
    public val function4: Function0<*>,
    public val function5: Function0<*>,
    public val function6: Function1<*, *>,
    public val hub: VoiceprintHub,
    public val i: Int,
    public val i1: Int,
    public val i2: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Used as a (Composer, Int) block: both call-time arguments are appended after the fourteen
     * captured values, so the three captured Ints precede them. A non-Composer first argument
     * throws ClassCastException; null for either passes through.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        val parentSettingsLambda = ParentSettingsScreenKt.`parentSettingsLambda$31`(settings, list, ui, function, function1, function2, function3, function4, function5, function6, hub, i, i1, i2, o as Composer?, o1 as Int?)
        return parentSettingsLambda
    }
}
