package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.Composer
import me.rensalio.xiaotonghua.voiceprint.VoiceprintSnapshot

/**
 * Captures forty-one values: flags, texts, lists, a VoiceTestStatus, a VoiceprintSnapshot,
 * eighteen functions and eight Ints. Many neighbours share a type, so a reordering mistake
 * compiles and silently misroutes values.
 */
public final class ParentSettingsScreenKtExternalSyntheticLambda22(
    public val flag: Boolean,
    public val flag1: Boolean,
    public val text: String?,
    public val text1: String?,
    public val i: Int,
    public val flag2: Boolean,
    public val flag3: Boolean,
    public val list: List<*>,
    public val i1: Int,
    public val text2: String?,
    public val text3: String?,
    public val list1: List<*>,
    public val text4: String?,
    public val flag4: Boolean,
    public val status: VoiceTestStatus,
    public val function: Function1<*, *>,
    public val function1: Function1<*, *>,
    public val function2: Function1<*, *>,
    public val function3: Function1<*, *>,
    public val function4: Function1<*, *>,
    public val function5: Function1<*, *>,
    public val function6: Function1<*, *>,
    public val function7: Function0<*>,
    public val function8: Function1<*, *>,
    public val function9: Function0<*>,
    public val function10: Function0<*>,
    public val function11: Function1<*, *>,
    public val function12: Function0<*>,
    public val function13: Function1<*, *>,
    public val function14: Function0<*>,
    public val function15: Function0<*>,
    public val function16: Function0<*>,
    public val flag5: Boolean,
    public val snapshot: VoiceprintSnapshot,
    public val function17: Function0<*>,
    public val i2: Int,
    public val i3: Int,
    public val i4: Int,
    public val i5: Int,
    public val i6: Int,
    public val i7: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?): Any? {
        // Invoked as a (Composer, Int) block; those two arguments go last, after all captured
        // values. Non-null arguments of the wrong type throw ClassCastException; nulls pass
        // through unchanged.
        return ParentSettingsScreenKt.`parentSettingsContent$lambda$17$lambda$16$lambda$15`(flag, flag1, text, text1, i, flag2, flag3, list, i1, text2, text3, list1, text4, flag4, status, function, function1, function2, function3, function4, function5, function6, function7, function8, function9, function10, function11, function12, function13, function14, function15, function16, flag5, snapshot, function17, i2, i3, i4, i5, i6, i7, o as Composer?, o1 as Int?)
    }
}
