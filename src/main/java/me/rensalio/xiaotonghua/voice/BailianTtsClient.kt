/*
 * Streams text to the Bailian CosyVoice speech service over one WebSocket per utterance and plays
 * the returned 16-bit mono PCM through a streaming AudioTrack. openWarmTaskLocked connects, sends
 * run-task when the socket opens and blocks until task-started; appendSpeak then sends
 * continue-task fragments, and closeSpeak sends finish-task, waits for task-finished, lets
 * playback drain and tears everything down. Listener callbacks run on OkHttp threads: they write
 * audio straight into the track and count down the current task's latches, while the suspend
 * methods take turns under one mutex. Callers use openSpeak or prepare first, then appendSpeak,
 * then closeSpeak; stop may interrupt from any thread.
 */
package me.rensalio.xiaotonghua.voice

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import me.rensalio.xiaotonghua.llm.KidFriendlyErrors
import me.rensalio.xiaotonghua.parent.ParentSettings

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.json.JSONObject

/**
 * 百炼 CosyVoice WebSocket TTS + AudioTrack 播放。
 *
 * - [prepare]：`run-task` 预热连接。
 * - [speak]：整段便捷接口。
 * - [openSpeak] + [appendSpeak] + [closeSpeak]：分段追加文本（continue-task），最后 finish-task 并等待播放完。
 */
class BailianTtsClient(
    private val settings: () -> ParentSettings,
    private val http: OkHttpClient = BailianWs.defaultClient(),
) : TtsClient {

    override val providerName: String = "Bailian CosyVoice"

    override val isStub: Boolean = false

    /**
     * Serializes prepare, openSpeak, appendSpeak and closeSpeak; stop does not take it, so it can
     * cut in while one of them is waiting.
     */
    private val mutex = Mutex()
    /**
     * Starts true so no audio is played before a session opens; the WebSocket callbacks, the write
     * loop and the wait loops all check it.
     */
    private val stopped = AtomicBoolean(true)

    private val socketRef = AtomicReference<WebSocket?>(null)
    private val trackRef = AtomicReference<AudioTrack?>(null)
    /**
     * Counts 16-bit mono frames handed to the track in the current utterance; drainPlayback
     * compares it with the playback head.
     */
    private val framesWritten = AtomicInteger(0)
    private val warmSpeakText = AtomicReference<String?>(null)

    /**
     * State of the current task: replaced on every connect and cleared by teardown and stop;
     * handleServerEvent reaches the latches through these fields.
     */
    private var warmTaskId: String? = null
    private var warmStartedLatch: CountDownLatch? = null
    private var warmFinishedLatch: CountDownLatch? = null
    private var warmFailRef: AtomicReference<Throwable?>? = null

    /**
     * True only once task-started arrived in time; written from listener threads as well as under
     * the mutex.
     */
    @Volatile
    private var warmReady: Boolean = false

    /**
     * Reuses a task that is still ready and not stopped; otherwise opens a new one, which also
     * clears stopped.
     */
    override suspend fun prepare() = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (warmReady && socketRef.get() != null && !stopped.get()) return@withLock
            openWarmTaskLocked()
        }
    }

    /**
     * Calls stop only when appendSpeak or closeSpeak fails; a failure inside openSpeak is rethrown
     * without calling stop.
     */
    override suspend fun speak(text: String) {
        if (text.isBlank()) return
        openSpeak()
        runCatching { appendSpeak(text) }
            .onFailure { stop(); throw it }
        runCatching { closeSpeak() }
            .onFailure { stop(); throw it }
    }

    override suspend fun openSpeak() = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Cleared before connecting because the open callback and the audio path ignore
            // everything while stopped; the frame count starts again so the drain covers only this
            // utterance.
            stopped.set(false)
            framesWritten.set(0)
            if (settings().bailianApiKey.trim().isEmpty()) {
                throw IllegalArgumentException("缺少百炼 API Key，请让家长在设置里填写。")
            }
            // A task warmed by prepare is reused here; otherwise a new connection is made now.
            if (!warmReady || socketRef.get() == null) {
                openWarmTaskLocked()
            }
            // openWarmTaskLocked returns without throwing when stop ran during its wait, so this
            // check turns that case into the not-connected error.
            if (!warmReady || socketRef.get() == null || warmTaskId == null) {
                teardownConnectionLocked()
                error(KidFriendlyErrors.MOUTH_NOT_CONNECTED)
            }
        }
    }

    override suspend fun appendSpeak(text: String) = withContext(Dispatchers.IO) {
        // Quick check outside the lock, repeated inside because stop may run while this call waits
        // for the mutex.
        if (text.isBlank() || stopped.get()) return@withContext
        mutex.withLock {
            if (stopped.get()) return@withLock
            val socket = socketRef.get()
            val taskId = warmTaskId
            if (socket == null || taskId == null || !warmReady) {
                error(KidFriendlyErrors.MOUTH_NOT_CONNECTED)
            }
            // Fragments go out in call order because each send happens under the mutex.
            socket.send(continueTaskJson(taskId, text))
        }
    }

    /**
     * Tears the connection down on success as well, since finish-task ends the task; the next
     * openSpeak always connects again.
     */
    override suspend fun closeSpeak() = withContext(Dispatchers.IO) {
        mutex.withLock {
            val socket = socketRef.get()
            val taskId = warmTaskId
            val finishedLatch = warmFinishedLatch
            val failRef = warmFailRef

            try {
                // When stopped or no task is open, nothing is sent and only teardown runs.
                if (!stopped.get() && socket != null && taskId != null && finishedLatch != null) {
                    socket.send(finishTaskJson(taskId))

                    // Short polls also notice stop; there is no overall limit, so the loop ends
                    // only on task-finished, task-failed, a socket failure or close, or stop.
                    while (!stopped.get() && finishedLatch.count > 0) {
                        finishedLatch.await(80L, TimeUnit.MILLISECONDS)
                    }

                    // A failure saved by onFailure or task-failed becomes a child-friendly
                    // message; the catch below tears down before rethrowing.
                    failRef?.get()?.let { throw IllegalStateException(friendlyError(it), it) }

                    if (!stopped.get()) {
                        drainPlayback()
                    }
                }
            } catch (e: Throwable) {
                teardownConnectionLocked()
                throw e
            }

            teardownConnectionLocked()
        }
    }

    /**
     * Counts down both latches so a thread waiting in openWarmTaskLocked or closeSpeak wakes up,
     * and releases the track so later audio frames find none.
     */
    override fun stop() {
        stopped.set(true)
        socketRef.getAndSet(null)?.cancel()
        warmReady = false
        warmTaskId = null
        warmStartedLatch?.countDown()
        warmFinishedLatch?.countDown()
        warmStartedLatch = null
        warmFinishedLatch = null
        warmFailRef = null
        warmSpeakText.set(null)
        releaseTrackOnly()
    }

    /**
     * Caller holds the mutex. Throws on a missing key, a socket failure or a 20 s timeout, but
     * returns quietly if stop ran while it waited.
     */
    private fun openWarmTaskLocked() {
        stopped.set(false)
        val snapshot = settings()
        val apiKey = snapshot.bailianApiKey.trim()
        if (apiKey.isEmpty()) {
            throw IllegalArgumentException("缺少百炼 API Key，请让家长在设置里填写。")
        }

        // The old socket's listener uses compareAndSet, so its late callbacks cannot clear the
        // socket set below.
        socketRef.getAndSet(null)?.cancel()

        // Fresh latches and failure slot for each task, captured by this listener so an old socket
        // can only touch its own.
        val taskId = BailianWs.newTaskId()
        val startedLatch = CountDownLatch(1)
        val finishedLatch = CountDownLatch(1)
        val failRef = AtomicReference<Throwable?>(null)

        warmTaskId = taskId
        warmStartedLatch = startedLatch
        warmFinishedLatch = finishedLatch
        warmFailRef = failRef
        warmReady = false
        warmSpeakText.set(null)

        val request = Request.Builder()
            .url(BailianWs.websocketUrl(snapshot.bailianBaseUrl))
            .header("Authorization", BailianWs.authHeader(apiKey))
            .build()

        val socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // stop ran before the handshake finished, so the socket is closed normally without
                // starting a task.
                if (stopped.get()) {
                    webSocket.close(1000, null)
                    return
                }
                // Reads the field, not the captured id, so nothing is sent if teardown or stop
                // cleared the task meanwhile.
                val tid = warmTaskId ?: return
                webSocket.send(
                    runTaskJson(
                        taskId = tid,
                        model = snapshot.bailianTtsModel,
                        voice = snapshot.ttsVoice,
                    ),
                )
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleServerEvent(text, webSocket)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                onBinaryAudio(bytes)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Only the first failure is kept, so a later close cannot hide the real cause. This
                // task's own slot and latches are used, so a late callback from an old socket
                // leaves the next task alone.
                failRef.compareAndSet(null, t)
                startedLatch.countDown()
                finishedLatch.countDown()
                // compareAndSet keeps a late callback from an old, replaced socket from clearing
                // the current one or marking it not ready.
                if (socketRef.compareAndSet(webSocket, null)) warmReady = false
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                startedLatch.countDown()
                finishedLatch.countDown()
                if (socketRef.compareAndSet(webSocket, null)) warmReady = false
            }
        })

        socketRef.set(socket)

        // task-started, task-failed, a failure or a close all release this wait.
        val startedReady = startedLatch.await(20L, TimeUnit.SECONDS)
        failRef.get()?.let {
            teardownConnectionLocked()
            throw IllegalStateException(friendlyError(it), it)
        }
        if (!startedReady || stopped.get()) {
            teardownConnectionLocked()
            // A stop during the wait is not treated as an error.
            if (!stopped.get()) {
                error(KidFriendlyErrors.MOUTH_NOT_CONNECTED)
            }
            return
        }

        warmReady = true
        // Creates the track now so the first audio frame does not wait for setup.
        ensureTrack()
    }

    /**
     * Runs on the socket's reader thread. A streaming track's write blocks until it has room,
     * which holds back further reads; a 4410-byte chunk is 2205 frames, 0.1 s at 22050 Hz.
     */
    private fun onBinaryAudio(bytes: ByteString) {
        if (stopped.get() || bytes.size <= 0) return
        val pcm = bytes.toByteArray()
        val track = ensureTrack() ?: return
        var offset = 0
        while (offset < pcm.size && !stopped.get()) {
            val written = track.write(pcm, offset, pcm.size - offset)
            // A negative value is an error code; the rest of the chunk is dropped.
            if (written < 0) return
            offset += written
            framesWritten.addAndGet(written / BYTES_PER_FRAME)
        }
    }

    /**
     * Double-checked creation: the fast path skips the lock, and the check inside stops two
     * threads from building two tracks. Returns null when stopped or when the minimum buffer query
     * fails.
     */
    private fun ensureTrack(): AudioTrack? {
        trackRef.get()?.let { return it }
        synchronized(this) {
            trackRef.get()?.let { return it }
            if (stopped.get()) return null
            val minBuf = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            if (minBuf <= 0) return null
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setBufferSizeInBytes(maxOf(minBuf, 4096))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            // Playing before the first write lets sound start as soon as data arrives.
            track.play()
            trackRef.set(track)
            return track
        }
    }

    /**
     * Waits in 40 ms steps until the head reaches the last written frame, stop, or 8000 ms. With
     * 44100 frames written (2 s) it leaves once the head is at 44099 or more; with none it just
     * pauses 200 ms.
     */
    private suspend fun drainPlayback() {
        val track = trackRef.get() ?: return
        val total = framesWritten.get()
        if (total <= 0) {
            delay(200)
            return
        }
        var waited = 0
        while (!stopped.get() && waited < DRAIN_TIMEOUT_MS) {
            // If reading the head throws, the wait ends at once.
            val head = runCatching { track.playbackHeadPosition }.getOrElse { break }
            if (head >= total - 1) break
            delay(40)
            waited += 40
        }
    }

    /**
     * getAndSet lets only one caller release a given track; each step is wrapped so one exception
     * does not skip the release.
     */
    private fun releaseTrackOnly() {
        val track = trackRef.getAndSet(null) ?: return
        runCatching { track.pause() }
        runCatching { track.flush() }
        runCatching { track.stop() }
        runCatching { track.release() }
    }

    /**
     * Clears task state before cancelling so callbacks raised by the cancel find no task to act
     * on.
     */
    private fun teardownConnectionLocked() {
        warmReady = false
        warmTaskId = null
        warmStartedLatch = null
        warmFinishedLatch = null
        warmFailRef = null
        warmSpeakText.set(null)
        socketRef.getAndSet(null)?.cancel()
        releaseTrackOnly()
    }

    /**
     * Acts on the current task's fields, not on the socket that sent the event; text that is not
     * JSON, or lacks a header, is ignored.
     */
    private fun handleServerEvent(textMsg: String, socket: WebSocket) {
        val root = runCatching { JSONObject(textMsg) }.getOrNull() ?: return
        val header = root.optJSONObject("header") ?: return
        when (header.optString("event")) {
            "task-started" -> {
                warmStartedLatch?.countDown()
            }
            "result-generated" -> {
                // 音频由二进制帧送达，此事件无需处理。
            }
            "task-finished" -> {
                warmFinishedLatch?.countDown()
            }
            "task-failed" -> {
                // Keeps an earlier cause if one exists and wakes both waits, which then report the
                // failure.
                warmFailRef?.compareAndSet(
                    null,
                    IllegalStateException(KidFriendlyErrors.MOUTH_FAILED),
                )
                warmStartedLatch?.countDown()
                warmFinishedLatch?.countDown()
                warmReady = false
            }
        }
    }

    /**
     * The PCM format and SAMPLE_RATE asked for here must match the AudioTrack built in
     * ensureTrack; a blank model or voice falls back to the defaults.
     */
    private fun runTaskJson(
        taskId: String,
        model: String,
        voice: String,
    ): String {
        return JSONObject()
            .put(
                "header",
                JSONObject()
                    .put("action", "run-task")
                    .put("task_id", taskId)
                    .put("streaming", "duplex"),
            )
            .put(
                "payload",
                JSONObject()
                    .put("task_group", "audio")
                    .put("task", "tts")
                    .put("function", "SpeechSynthesizer")
                    .put("model", model.ifBlank { ParentSettings.DEFAULT_BAILIAN_TTS_MODEL })
                    .put(
                        "parameters",
                        JSONObject()
                            .put("text_type", "PlainText")
                            .put("voice", voice.ifBlank { ParentSettings.DEFAULT_BAILIAN_TTS_VOICE })
                            .put("format", "pcm")
                            .put("sample_rate", SAMPLE_RATE)
                            .put("volume", 50)
                            .put("rate", 1.0)
                            .put("pitch", 1.0),
                    )
                    .put("input", JSONObject()),
            )
            .toString()
    }

    internal fun continueTaskJson(taskId: String, text: String): String {
        return JSONObject()
            .put(
                "header",
                JSONObject()
                    .put("action", "continue-task")
                    .put("task_id", taskId)
                    .put("streaming", "duplex"),
            )
            .put(
                "payload",
                JSONObject()
                    .put(
                        "input",
                        JSONObject().put("text", text),
                    ),
            )
            .toString()
    }

    /**
     * Tells the service no more text is coming; it then sends the remaining audio and
     * task-finished.
     */
    private fun finishTaskJson(taskId: String): String {
        return JSONObject()
            .put(
                "header",
                JSONObject()
                    .put("action", "finish-task")
                    .put("task_id", taskId)
                    .put("streaming", "duplex"),
            )
            .put("payload", JSONObject().put("input", JSONObject()))
            .toString()
    }

    /**
     * Host-lookup, timeout and connect errors map to the slow-network message; everything else
     * maps to the line-problem message.
     */
    private fun friendlyError(error: Throwable): String = when (error) {
        is UnknownHostException,
        is SocketTimeoutException,
        is ConnectException,
        -> KidFriendlyErrors.NETWORK_SLOW
        else -> KidFriendlyErrors.MOUTH_LINE_PROBLEM
    }

    private companion object {
        /**
         * Shared by the run-task request and the track; BYTES_PER_FRAME is 2 for 16-bit mono, and
         * DRAIN_TIMEOUT_MS caps the playback drain.
         */
        const val SAMPLE_RATE = 22050
        const val BYTES_PER_FRAME = 2
        const val DRAIN_TIMEOUT_MS = 8000
    }
}
