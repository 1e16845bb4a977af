/*
 * Streams microphone audio to a Bailian speech-recognition WebSocket and passes the recognized
 * text to a TranscriptListener. start opens the socket and sends run-task from onOpen. It then
 * blocks for up to 20 seconds until task-started, task-failed, task-finished, a failure or a close
 * releases a latch, and only after that enters call audio and starts a capture thread. That thread
 * reads PCM frames, hands each to the optional tap and sends it as a binary message until the
 * shared stopped flag is set. stopInternal tears down the recorder, the echo canceler, call audio
 * and the socket, and start, stop and server events all call it.
 */
package me.rensalio.xiaotonghua.voice

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.rensalio.xiaotonghua.llm.KidFriendlyErrors
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.voiceprint.CallPcmTap
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class BailianAsrClient(
    context: Context,
    private val settings: () -> ParentSettings,
    private val pcmTap: CallPcmTap? = null,
    private val http: OkHttpClient = BailianWs.defaultClient()
) : AsrClient {

    override val providerName: String = "Bailian ASR"
    override val isStub: Boolean = false

    private val appContext = context.applicationContext
    /**
     * Starts true so frames are dropped before the first start; the capture loop and every socket
     * callback check this one flag.
     */
    private val stopped = AtomicBoolean(true)
    private val socketRef = AtomicReference<WebSocket?>(null)
    /**
     * A non-null task id tells stopInternal that a run-task was issued, so it sends finish-task
     * and closes normally instead of cancelling.
     */
    private val taskIdRef = AtomicReference<String?>(null)
    private val recorderRef = AtomicReference<AudioRecord?>(null)
    private val captureThreadRef = AtomicReference<Thread?>(null)
    /**
     * Makes CallAudio.leave run at most once per successful enter, however often stopInternal is
     * called.
     */
    private val audioEntered = AtomicBoolean(false)
    private val aecRef = AtomicReference<AcousticEchoCanceler?>(null)

    override suspend fun start(listener: TranscriptListener) = withContext(Dispatchers.IO) {
        // Tears down any earlier session first; stopped is then cleared so the new socket's
        // callbacks are not ignored.
        stopInternal()
        stopped.set(false)
        val snapshot = settings()
        val apiKey = snapshot.bailianApiKey.trim()
        require(apiKey.isNotEmpty()) { "缺少百炼 API Key，请让家长在设置里填写。" }
        val url = BailianWs.websocketUrl(snapshot.bailianBaseUrl)
        val taskId = BailianWs.newTaskId()
        taskIdRef.set(taskId)
        // Released by whichever comes first: task-started, task-failed, task-finished, onFailure
        // or onClosed.
        val openLatch = CountDownLatch(1)
        val failure = AtomicReference<Throwable?>(null)
        val request = Request.Builder()
            .url(url)
            .header("Authorization", BailianWs.authHeader(apiKey))
            .build()
        val socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A stop that arrived between newWebSocket and the open closes the socket without
                // starting a task.
                if (stopped.get()) {
                    webSocket.close(1000, null)
                    return
                }
                webSocket.send(runTaskJson(taskId, snapshot.bailianAsrModel))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleServerEvent(text, listener, openLatch, failure)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = Unit

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // compareAndSet keeps the first cause, so a later close does not overwrite the
                // real error.
                failure.compareAndSet(null, t)
                openLatch.countDown()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Closed by the server while no stop was asked for: before task-started, the
                // start failed.
                if (!stopped.get()) failure.compareAndSet(null, IllegalStateException("closed: $code $reason"))
                openLatch.countDown()
            }
        })
        socketRef.set(socket)
        // await returns false only on timeout. The recorded failure is checked first, so a known
        // cause gets its own message rather than the not-connected one.
        val opened = openLatch.await(20, TimeUnit.SECONDS)
        val error = failure.get()
        if (error != null) {
            stopInternal()
            throw IllegalStateException(friendlyError(error), error)
        }
        if (!opened) {
            stopInternal()
            throw IllegalStateException(KidFriendlyErrors.EAR_NOT_CONNECTED)
        }
        // stop() or task-finished may have set stopped during the wait; start then returns
        // normally and no capture begins.
        if (stopped.get()) {
            stopInternal()
            return@withContext
        }
        // Any failure while entering call audio or building the recorder is reported to the caller
        // as a microphone permission problem.
        try {
            CallAudio.enter(appContext)
            audioEntered.set(true)
            startMicCapture()
        } catch (error: Throwable) {
            stopInternal()
            throw IllegalStateException(KidFriendlyErrors.MIC_PERMISSION, error)
        }
    }

    override suspend fun stop() = withContext(Dispatchers.IO) {
        stopInternal()
    }

    fun sendAudioFrame(pcm: ByteArray) {
        if (stopped.get() || pcm.isEmpty()) return
        // Before the socket is set, or after stopInternal clears it, the frame is silently
        // dropped.
        socketRef.get()?.send(ByteString.of(*pcm.copyOf()))
    }

    private fun startMicCapture() {
        val minimum = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize returns a negative error code when these parameters are unsupported.
        if (minimum <= 0) {
            throw IllegalStateException(KidFriendlyErrors.MIC_PERMISSION)
        }
        // FRAME_BYTES of 3,200 is 1,600 16-bit mono samples, which is 100 ms at 16 kHz; the buffer
        // holds at least one frame.
        val bufferSize = maxOf(minimum, FRAME_BYTES)
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize
        )
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            throw IllegalStateException(KidFriendlyErrors.MIC_PERMISSION)
        }
        // Kept so stopInternal can release the canceler with the recorder.
        aecRef.set(CallAudio.attachEchoCanceler(recorder))
        recorderRef.set(recorder)
        recorder.startRecording()
        pcmTap?.markStart()
        val thread = Thread({
            val buffer = ByteArray(FRAME_BYTES)
            try {
                while (!stopped.get()) {
                    // A read of zero or another error code loops again; only the two codes below
                    // end the thread.
                    val read = recorder.read(buffer, 0, FRAME_BYTES)
                    if (read > 0) {
                        val chunk = buffer.copyOf(read)
                        pcmTap?.push(chunk)
                        sendAudioFrame(chunk)
                    } else if (read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_BAD_VALUE) {
                        break
                    }
                }
            } catch (_: Exception) {
                // 录音线程异常时不再继续发送。
            }
        }, "bailian-asr-capture")
        // Daemon, so the capture thread does not keep the process alive.
        thread.isDaemon = true
        captureThreadRef.set(thread)
        thread.start()
    }

    private fun stopInternal() {
        stopped.set(true)
        // The thread is not joined; it ends when it next sees stopped or when reading from the
        // released recorder fails.
        captureThreadRef.getAndSet(null)
        CallAudio.releaseEchoCanceler(aecRef.getAndSet(null))
        recorderRef.getAndSet(null)?.apply {
            try {
                if (recordingState == AudioRecord.RECORDSTATE_RECORDING) stop()
            } catch (_: Exception) {
            }
            try {
                release()
            } catch (_: Exception) {
            }
        }
        if (audioEntered.getAndSet(false)) {
            CallAudio.leave(appContext)
        }
        // Returns here when no socket is held, for example on a second stop.
        val socket = socketRef.getAndSet(null) ?: return
        val taskId = taskIdRef.getAndSet(null)
        if (taskId != null) {
            try {
                socket.send(finishTaskJson(taskId))
            } catch (_: Exception) {
            }
            // Close code 1000 is a normal closure, sent after finish-task.
            socket.close(1000, null)
        } else {
            // Without a task id there is no task to finish, so the socket is dropped at once.
            socket.cancel()
        }
    }

    private fun handleServerEvent(
        text: String,
        listener: TranscriptListener,
        startedLatch: CountDownLatch,
        failure: AtomicReference<Throwable?>
    ) {
        // Text that is not JSON, or has no header, is ignored.
        val root = try {
            JSONObject(text)
        } catch (_: Exception) {
            return
        }
        val header = root.optJSONObject("header") ?: return
        when (header.optString("event")) {
            "task-started" -> startedLatch.countDown()
            "task-failed" -> {
                // In start this cause is wrapped, and friendlyError maps it to EAR_LINE_PROBLEM
                // for the outer message. If start has already returned, the session just stops and
                // the listener is not told.
                failure.compareAndSet(null, IllegalStateException(KidFriendlyErrors.LISTEN_UNCLEAR))
                startedLatch.countDown()
                stopInternal()
            }
            "result-generated" -> {
                val sentence = root.optJSONObject("payload")
                    ?.optJSONObject("output")
                    ?.optJSONObject("sentence")
                    ?: return
                val text = sentence.optString("text").orEmpty()
                if (text.isEmpty()) return
                // Any of three markers ends a sentence. For example {"text":"你好","end_time":null}
                // gives false (interim), while a numeric end_time gives true.
                val sentenceEnd = sentence.has("end_time") && !sentence.isNull("end_time") ||
                    sentence.optBoolean("sentence_end", false) ||
                    sentence.optBoolean("end", false)
                // Results arriving after stop are dropped.
                if (!stopped.get()) {
                    listener.onTranscript(text, sentenceEnd)
                }
            }
            "task-finished" -> {
                // Releasing the latch here makes start see stopped and return without error if the
                // task finishes before it starts.
                startedLatch.countDown()
                stopInternal()
            }
        }
    }

    /**
     * Builds the duplex run-task request. A whitespace-only model becomes empty, and an 800 ms
     * pause marks the end of a sentence.
     */
    private fun runTaskJson(taskId: String, model: String): String = JSONObject()
        .put(
            "header",
            JSONObject()
                .put("action", "run-task")
                .put("task_id", taskId)
                .put("streaming", "duplex")
        )
        .put(
            "payload",
            JSONObject()
                .put("task_group", "audio")
                .put("task", "asr")
                .put("function", "recognition")
                .put("model", model.ifBlank { "" })
                .put(
                    "parameters",
                    JSONObject()
                        .put("sample_rate", SAMPLE_RATE)
                        .put("format", "pcm")
                        .put("semantic_punctuation_enabled", false)
                        .put("max_sentence_silence", MAX_SENTENCE_SILENCE_MS)
                        .put("language_hints", JSONArray().put("zh"))
                )
                .put("input", JSONObject())
        )
        .toString()

    /**
     * Reuses the run-task id so the server ends that same task.
     */
    private fun finishTaskJson(taskId: String): String = JSONObject()
        .put(
            "header",
            JSONObject()
                .put("action", "finish-task")
                .put("task_id", taskId)
                .put("streaming", "duplex")
        )
        .put("payload", JSONObject().put("input", JSONObject()))
        .toString()

    /**
     * Host, timeout and connect errors read as a slow network; anything else reads as a problem on
     * the line.
     */
    private fun friendlyError(error: Throwable): String = when (error) {
        is UnknownHostException,
        is SocketTimeoutException,
        is ConnectException -> KidFriendlyErrors.NETWORK_SLOW
        else -> KidFriendlyErrors.EAR_LINE_PROBLEM
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val FRAME_BYTES = 3_200
        const val MAX_SENTENCE_SILENCE_MS = 800
    }
}
