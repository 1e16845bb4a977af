package me.rensalio.xiaotonghua.voiceprint

import android.content.Context

/** Always hands out the disabled voiceprint runtime. */
object VoiceprintRuntimeFactory {
    /**
     * Every call returns the same disabled runtime object, whatever context is passed.
     */
    fun create(context: Context): VoiceprintRuntime = DisabledVoiceprintRuntime
}
