/*
 * Records mono 16-bit microphone PCM for voiceprint enrollment. start opens an AudioRecord on the
 * IO dispatcher and spawns a daemon thread that reads 3200-byte frames into a shared chunk list.
 * stop ends capture and joins those chunks into one array, and discard drops them. The stopped
 * flag and recorderRef tell the loop when to end, and lock guards chunks.
 */
package me.rensalio.xiaotonghua.voiceprint

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 录声纹用 16k PCM 录音。 */
class EnrollmentRecorder(@Suppress("UNUSED_PARAMETER") context: Context) {
    val sampleRate = SpeakerThresholds.SAMPLE_RATE
    private val stopped = AtomicBoolean(true)
    private val recorderRef = AtomicReference<AudioRecord?>(null)
    private val threadRef = AtomicReference<Thread?>(null)
    private val chunks = ArrayList<ByteArray>()
    private val lock = Any()

    suspend fun start() = withContext(Dispatchers.IO) {
        // Ends any previous session first, so a second start keeps only the new recording.
        stopInternal()
        synchronized(lock) { chunks.clear() }
        stopped.set(false)
        val minBuf = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // A non-positive size means the platform rejects this format, so start throws before a
        // recorder exists.
        if (minBuf <= 0) error("mic")
        // The buffer is at least 6400 bytes, twice one read frame.
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuf, 6400),
        )
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            error("mic")
        }
        recorderRef.set(recorder)
        recorder.startRecording()
        val loop = Thread({
            val frame = ByteArray(FRAME_BYTES)
            // A later start() replaces the recorder before clearing stopped again, so the loop
            // also ends once its own recorder is no longer the current one.
            while (!stopped.get() && recorderRef.get() === recorder) {
                val read = recorder.read(frame, 0, frame.size)
                // Failed or empty reads are skipped and the loop reads again.
                if (read <= 0) continue
                // Copies only the bytes read, because frame is reused on every pass.
                val copy = frame.copyOf(read)
                synchronized(lock) { chunks.add(copy) }
            }
        }, "voiceprint-enroll")
        loop.isDaemon = true
        threadRef.set(loop)
        loop.start()
    }

    suspend fun stop(): ByteArray = withContext(Dispatchers.IO) {
        stopInternal()
        synchronized(lock) {
            // Concatenates the chunks in arrival order into one array, then empties the list for
            // the next session.
            val total = chunks.sumOf { it.size }
            val out = ByteArray(total)
            var pos = 0
            for (c in chunks) {
                System.arraycopy(c, 0, out, pos, c.size)
                pos += c.size
            }
            chunks.clear()
            out
        }
    }

    fun discard() {
        stopInternal()
        synchronized(lock) { chunks.clear() }
    }

    fun capturedMs(): Int = synchronized(lock) {
        // Bytes become samples, then milliseconds; e.g. 32000 bytes at a rate of 16000 give 16000
        // samples and 1000 ms.
        chunks.sumOf { it.size } / 2 * 1000 / sampleRate
    }

    private fun stopInternal() {
        stopped.set(true)
        // The loop thread is not joined; it ends when it next checks stopped or its recorder.
        threadRef.getAndSet(null)
        // Clearing recorderRef also fails the old loop's identity check; errors from stop or
        // release are ignored.
        recorderRef.getAndSet(null)?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
    }

    private companion object {
        const val FRAME_BYTES = 3200
    }
}
