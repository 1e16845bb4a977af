/*
 * Keeps recent call microphone PCM in a fixed-size ring buffer so a caller can mark a point and
 * later copy out what was pushed since. push writes at the logical byte count modulo capacity,
 * markStart pins the mark to that count, and snapshotSinceMark copies the span from mark to write,
 * wrapping at the buffer end. All methods share one lock.
 */
package me.rensalio.xiaotonghua.voiceprint

/** 通话中麦克风 16k PCM 环形缓冲。 */
class CallPcmTap(
    capacityMs: Int = SpeakerThresholds.RING_MS,
    sampleRate: Int = SpeakerThresholds.SAMPLE_RATE,
) {
    /**
     * Never below 3200 bytes, however small capacityMs is.
     */
    private val capacity = SpeakerThresholds.bytesForMs(capacityMs, sampleRate).coerceAtLeast(1600 * 2)
    private val buf = ByteArray(capacity)
    private val lock = Any()
    /** 写入总字节数（逻辑时间）。 */
    private var write = 0L
    /**
     * Logical byte count where the next snapshot begins; push moves it forward once older bytes
     * are overwritten.
     */
    private var mark = 0L

    fun clear() {
        synchronized(lock) {
            write = 0
            mark = 0
        }
    }

    /** 从当前缓冲末尾标记，后续 snapshot 仅含标记之后的音频。 */
    fun markStart() {
        synchronized(lock) {
            mark = write
        }
    }

    fun push(frame: ByteArray) {
        if (frame.isEmpty()) return
        synchronized(lock) {
            var i = 0
            while (i < frame.size) {
                val pos = (write % capacity).toInt()
                val toCopy = minOf(frame.size - i, capacity - pos)
                System.arraycopy(frame, i, buf, pos, toCopy)
                write += toCopy
                i += toCopy
            }
            // 若标记已被覆盖，推到窗口内
            if (write - mark > capacity) mark = write - capacity
        }
    }

    fun snapshotSinceMark(): ByteArray {
        synchronized(lock) {
            val len = (write - mark).toInt().coerceIn(0, capacity)
            if (len <= 0) return ByteArray(0)
            val out = ByteArray(len)
            // Example: capacity 3200, mark 800, write 4000 give len 3200; 2400 bytes come from
            // offset 800, then 800 from offset 0.
            val start = (mark % capacity).toInt()
            val first = minOf(len, capacity - start)
            System.arraycopy(buf, start, out, 0, first)
            if (first < len) System.arraycopy(buf, 0, out, first, len - first)
            return out
        }
    }
}
