/*
 * Puts the device into communication mode with speakerphone on while any caller holds it, and
 * restores the saved mode and speaker state when the last holder leaves. enter and leave must be
 * paired, and a shared lock guards the counter and saved state.
 */
package me.rensalio.xiaotonghua.voice

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import java.util.concurrent.atomic.AtomicInteger

/**
 * 通话期间的扬声器 + AEC 全局开关。
 */
object CallAudio {

    private val lock = Any()

    // 引用计数：enter()/leave() 成对调用，最后一次 leave() 才真正还原
    private val depth = AtomicInteger(0)
    /**
     * Saved only by the first enter(), so nested calls keep the original values.
     */
    private var previousMode: Int = AudioManager.MODE_NORMAL
    private var previousSpeaker: Boolean = false

    fun enter(context: Context) {
        val am = audioManager(context) ?: return
        synchronized(lock) {
            if (depth.get() == 0) {
                previousMode = am.mode
                previousSpeaker = am.isSpeakerphoneOn
                // 切到通话模式并打开扬声器
                am.mode = AudioManager.MODE_IN_COMMUNICATION
                am.isSpeakerphoneOn = true
            }
            depth.incrementAndGet()
        }
    }

    fun leave(context: Context) {
        val am = audioManager(context) ?: return
        synchronized(lock) {
            val current = depth.get()
            // An unpaired leave() at zero does nothing, so the count never goes negative.
            if (current <= 0) return
            val next = depth.decrementAndGet()
            // Two enters then one leave give next = 1, so call mode stays on until the second
            // leave.
            if (next > 0) return
            am.isSpeakerphoneOn = previousSpeaker
            am.mode = previousMode
        }
    }

    /**
     * 只在支持时挂 AEC；不支持或创建失败时返回 null。
     */
    fun attachEchoCanceler(record: AudioRecord): AcousticEchoCanceler? {
        if (!AcousticEchoCanceler.isAvailable()) return null
        // Any exception during creation or enabling becomes null.
        return runCatching {
            AcousticEchoCanceler.create(record.audioSessionId)?.apply { enabled = true }
        }.getOrNull()
    }

    fun releaseEchoCanceler(canceler: AcousticEchoCanceler?) {
        if (canceler == null) return
        // Each step is guarded separately, so a failed disable still lets release() run.
        runCatching { canceler.enabled = false }
        runCatching { canceler.release() }
    }

    private fun audioManager(context: Context): AudioManager? =
        context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
}
