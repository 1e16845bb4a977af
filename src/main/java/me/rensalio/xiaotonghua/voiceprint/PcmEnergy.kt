/*
 * Measures 16-bit little-endian PCM: its duration, its mean absolute sample level, an approximate
 * speech time counted from fixed frames above a level threshold, and a float form scaled to about
 * -1..1.
 */
package me.rensalio.xiaotonghua.voiceprint

object PcmEnergy {
    fun durationMs(pcm: ByteArray, sampleRate: Int = SpeakerThresholds.SAMPLE_RATE): Int {
        val samples = pcm.size / 2
        if (samples <= 0 || sampleRate <= 0) return 0
        // Long math avoids overflow; e.g. 32000 bytes at 16000 Hz give 1000 ms.
        return (samples * 1000L / sampleRate).toInt()
    }

    fun rms(pcm: ByteArray, offset: Int = 0, length: Int = pcm.size): Int {
        var sum = 0L
        var count = 0
        var i = offset.coerceAtLeast(0)
        // Moves an odd start to the next sample boundary.
        if (i % 2 != 0) i++
        val end = (offset + length).coerceAtMost(pcm.size)
        while (i + 1 < end) {
            val lo = pcm[i].toInt() and 0xff
            val hi = pcm[i + 1].toInt()
            // Joins low and high bytes, then sign-extends through Short; bytes 0x00, 0x80 give
            // -32768.
            val s = ((hi shl 8) or lo).toShort().toInt()
            sum += kotlin.math.abs(s).toLong()
            count++
            i += 2
        }
        return if (count == 0) 0 else (sum / count).toInt()
    }

    /** 20ms 帧平均 RMS 超过阈值的累计时长（近似说话时长）。 */
    fun speechMs(
        pcm: ByteArray,
        sampleRate: Int = SpeakerThresholds.SAMPLE_RATE,
        rmsThreshold: Int = SpeakerThresholds.SPEECH_RMS,
        frameMs: Int = SpeakerThresholds.FRAME_MS,
    ): Int {
        // Samples per frame times two; e.g. 16000 Hz and 20 ms give 640 bytes.
        val frameBytes = (sampleRate * frameMs / 1000).coerceAtLeast(1) * 2
        if (pcm.size < frameBytes) return 0
        var voiced = 0
        var offset = 0
        // Only whole frames count; a trailing partial frame is ignored.
        while (offset + frameBytes <= pcm.size) {
            if (rms(pcm, offset, frameBytes) >= rmsThreshold) voiced++
            offset += frameBytes
        }
        return voiced * frameMs
    }

    fun pcm16ToFloat(pcm: ByteArray): FloatArray {
        // A trailing odd byte gets no output sample.
        val out = FloatArray(pcm.size / 2)
        var i = 0
        var o = 0
        while (i + 1 < pcm.size) {
            val lo = pcm[i].toInt() and 0xff
            val hi = pcm[i + 1].toInt()
            val s = ((hi shl 8) or lo).toShort().toFloat()
            // Maps -32768 to -1.0 and 32767 to just under 1.0.
            out[o++] = s / 32768f
            i += 2
        }
        return out
    }
}
