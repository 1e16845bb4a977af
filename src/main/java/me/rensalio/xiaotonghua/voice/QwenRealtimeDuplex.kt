/*
 * Runs a two-way voice session. connect opens a WebSocket, sends the session setup and history,
 * and waits up to CONNECT_TIMEOUT_MS for the open; it then enters call audio, starts an AudioTrack
 * for replies and a daemon thread that streams microphone frames up. handle dispatches the parsed
 * server events: it plays audio deltas and flushes playback when the user starts talking. The
 * capture thread and the socket callbacks share stopped, playUntilMs and the atomic references.
 * stopInternal is the one teardown path and also runs at the start of connect, so a new connect
 * replaces any earlier session.
 */
package me.rensalio.xiaotonghua.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import me.rensalio.xiaotonghua.llm.KidFriendlyErrors
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.voiceprint.CallPcmTap
import me.rensalio.xiaotonghua.voiceprint.PcmEnergy
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * [RealtimeDuplex] over the Bailian realtime WebSocket, speaking [QwenRealtimeProtocol]: the
 * microphone streams up as PCM frames, the model's voice plays back as it arrives, and the
 * server's events reach the [RealtimeDuplexListener]. [EchoGate] keeps the companion's own voice
 * from the speaker out of the uplink.
 */
class QwenRealtimeDuplex(
    context: Context,
    private val settings: () -> ParentSettings,
    private val pcmTap: CallPcmTap? = null,
    private val http: OkHttpClient = BailianWs.defaultClient(),
) : RealtimeDuplex {
    private val appContext = context.applicationContext
    /**
     * Starts true, so socket messages and the capture loop are inert until connect clears it;
     * stopInternal sets it again.
     */
    private val stopped = AtomicBoolean(true)
    private val socketRef = AtomicReference<WebSocket?>(null)
    private val recorderRef = AtomicReference<AudioRecord?>(null)
    private val trackRef = AtomicReference<AudioTrack?>(null)
    private val aecRef = AtomicReference<AcousticEchoCanceler?>(null)
    /**
     * Records whether CallAudio.enter succeeded, so leave runs only after a matching enter and at
     * most once.
     */
    private val audioEntered = AtomicBoolean(false)
    /**
     * Reset on each connect, so each session reports ready once.
     */
    private val readySent = AtomicBoolean(false)

    /** When the audio queued so far finishes playing (elapsed ms). */
    @Volatile private var playUntilMs = 0L

    /**
     * Returns only once the socket is open and audio is running. A failure after the key check
     * tears down whatever was set up and throws IllegalStateException with a kid-friendly message.
     */
    override suspend fun connect(config: RealtimeSessionConfig, listener: RealtimeDuplexListener) =
        withContext(Dispatchers.IO) {
            // Releases any earlier session's recorder, track and socket before new ones are made.
            stopInternal()
            stopped.set(false)
            readySent.set(false)
            val snapshot = settings()
            val apiKey = snapshot.bailianApiKey.trim()
            // A blank or whitespace-only key fails here, before any socket is opened.
            require(apiKey.isNotEmpty()) { "缺少百炼 API Key，请让家长在设置里填写。" }
            val opened = CompletableDeferred<Unit>()
            val request = Request.Builder()
                .url(BailianWs.realtimeUrl(snapshot.bailianBaseUrl, config.model))
                .header("Authorization", BailianWs.authHeader(apiKey))
                .build()
            val socket = http.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // Setup and history are sent before opened completes, so they go out ahead of
                    // any audio, because the capture thread only starts after the await.
                    webSocket.send(QwenRealtimeProtocol.sessionUpdate(config.instructions, config.voice))
                    QwenRealtimeProtocol.historyItems(config.history).forEach { webSocket.send(it) }
                    opened.complete(Unit)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Messages that arrive after stop are dropped.
                    if (!stopped.get()) handle(QwenRealtimeProtocol.parse(text), listener)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // A failure before the open completes the deferred exceptionally and surfaces
                    // through connect's catch. completeExceptionally returns false once opened is
                    // done, so only later failures reach the listener, and none after stop.
                    if (!opened.completeExceptionally(t) && !stopped.get()) listener.onFailed(friendlyError(t))
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = listener.onClosed()
            })
            socketRef.set(socket)
            try {
                // On timeout, friendlyError sees a TimeoutCancellationException with no cause,
                // which does not match the network types, so the child gets the ear-line message.
                withTimeout(CONNECT_TIMEOUT_MS) { opened.await() }
            } catch (e: Throwable) {
                stopInternal()
                throw IllegalStateException(friendlyError(e), e)
            }
            try {
                // Any failure during audio setup is reported as the microphone-permission message,
                // whatever its cause.
                CallAudio.enter(appContext)
                audioEntered.set(true)
                startPlayback()
                startMicCapture(socket)
            } catch (e: Throwable) {
                stopInternal()
                throw IllegalStateException(KidFriendlyErrors.MIC_PERMISSION, e)
            }
        }

    /**
     * Does nothing when no socket is connected.
     */
    override fun requestAssistantTurn() {
        socketRef.get()?.send(QwenRealtimeProtocol.createResponse())
    }

    override fun stop() = stopInternal()

    private fun handle(event: QwenRealtimeEvent, listener: RealtimeDuplexListener) {
        when (event) {
            // session.created and session.updated both mean ready; the listener hears it once.
            QwenRealtimeEvent.SessionReady -> if (readySent.compareAndSet(false, true)) listener.onReady()
            QwenRealtimeEvent.SpeechStarted -> {
                // Flushing first stops the queued reply at once when the server hears the child.
                flushPlayback()
                listener.onUserSpeechStarted()
            }
            is QwenRealtimeEvent.AudioDelta -> play(event.pcm)
            is QwenRealtimeEvent.AssistantTranscript -> listener.onAssistantTranscript(event.text, event.isFinal)
            is QwenRealtimeEvent.UserTranscript -> listener.onUserTranscript(event.text, event.isFinal)
            is QwenRealtimeEvent.ResponseDone -> listener.onResponseDone()
            // Non-fatal errors (such as cancelling a reply that already ended) leave the call up.
            is QwenRealtimeEvent.Failed -> if (event.isFatal) listener.onFailed(event.rawMessage)
            // Accepted with no action.
            QwenRealtimeEvent.ResponseCreated, QwenRealtimeEvent.Ignored -> Unit
        }
    }

    private fun startPlayback() {
        val rate = QwenRealtimeProtocol.OUTPUT_SAMPLE_RATE
        // The buffer is the larger of the platform minimum and rate bytes; at 16-bit mono, rate
        // bytes hold half a second of audio at any sample rate.
        val minimum = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(maxOf(minimum, rate))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        trackRef.set(track)
        track.play()
    }

    private fun play(pcm: ByteArray) {
        val track = trackRef.get() ?: return
        val now = android.os.SystemClock.elapsedRealtime()
        // The end time grows from the later of now and the current end, so back-to-back deltas add
        // up. With playback queued until t=1300 and a 200 ms delta arriving at t=1000, it becomes
        // 1500; after a gap it restarts from now.
        playUntilMs = maxOf(playUntilMs, now) +
            PcmEnergy.durationMs(pcm, QwenRealtimeProtocol.OUTPUT_SAMPLE_RATE)
        // In stream mode write blocks until all bytes are queued, which delays the handling of
        // later events on this callback thread.
        track.write(pcm, 0, pcm.size)
    }

    /** Drops what is queued to play, so the child is not talked over. */
    private fun flushPlayback() {
        trackRef.get()?.let {
            // The track is paused first because flush has no effect on a playing track; play then
            // resumes it for the next reply. Errors from a released track are swallowed.
            runCatching { it.pause(); it.flush(); it.play() }
        }
        // Zeroing the end time also ends the post-playback window at once, since muteUntil becomes
        // just POST_PLAYBACK_MS.
        playUntilMs = 0L
    }

    private fun startMicCapture(socket: WebSocket) {
        val rate = QwenRealtimeProtocol.INPUT_SAMPLE_RATE
        val frameBytes = QwenRealtimeProtocol.FRAME_BYTES
        // getMinBufferSize returns a negative error code when the format is unsupported or the
        // hardware cannot be queried; the check turns that into the no-microphone error.
        val minimum = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        check(minimum > 0) { "no microphone" }
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            rate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minimum, frameBytes),
        )
        // A recorder that failed to initialise, for example without the record permission, is
        // released before the error is thrown.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            error("no microphone")
        }
        aecRef.set(CallAudio.attachEchoCanceler(recorder))
        recorderRef.set(recorder)
        recorder.startRecording()
        // The tap is started just before capture, and every non-empty frame is pushed to it
        // unmuted, including frames that are sent upstream as silence.
        pcmTap?.markStart()
        val thread = Thread({
            val buffer = ByteArray(frameBytes)
            while (!stopped.get()) {
                val read = recorder.read(buffer, 0, frameBytes)
                // These two error codes end the loop for good; zero or other negative results are
                // simply retried.
                if (read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_BAD_VALUE) break
                if (read <= 0) continue
                // A copy is needed because buffer is reused on the next read.
                val chunk = buffer.copyOf(read)
                pcmTap?.push(chunk)
                val now = android.os.SystemClock.elapsedRealtime()
                // Example: with playUntilMs at 5000 and now at 5100, playing is false, but the
                // frame still falls inside the gate until 5000 plus POST_PLAYBACK_MS.
                val playing = now < playUntilMs
                val muteUntil = playUntilMs + EchoGate.POST_PLAYBACK_MS
                val rms = PcmEnergy.rms(chunk)
                // A loud voice during playback is the child cutting in: stop the reply.
                if ((playing || now < muteUntil) && EchoGate.treatAsBargeIn(playing, now, muteUntil, rms)) {
                    // The server cancels its reply and the local queue is flushed, which also
                    // zeroes playUntilMs, so later frames in this loop see no playback.
                    socket.send(QwenRealtimeProtocol.cancelResponse())
                    flushPlayback()
                }
                val muted = EchoGate.muteUplink(playing, now, muteUntil, rms)
                // A muted frame goes up as read zero bytes, which is silence in 16-bit PCM, so the
                // server still gets a steady stream of the same length.
                socket.send(QwenRealtimeProtocol.appendAudio(if (muted) ByteArray(read) else chunk))
            }
        }, "qwen-realtime-capture")
        // As a daemon thread it cannot keep the process alive; the loop ends on its own once
        // stopped turns true.
        thread.isDaemon = true
        thread.start()
    }

    private fun stopInternal() {
        // Set first, so the capture loop and the socket callbacks stop acting before the devices
        // they use are released.
        stopped.set(true)
        CallAudio.releaseEchoCanceler(aecRef.getAndSet(null))
        // stop and release each run in their own runCatching, so a failing stop still leads to a
        // release.
        recorderRef.getAndSet(null)?.let { runCatching { it.stop() }; runCatching { it.release() } }
        trackRef.getAndSet(null)?.let { runCatching { it.stop() }; runCatching { it.release() } }
        playUntilMs = 0L
        // getAndSet clears the flag, so leave runs only after a successful enter and only once.
        if (audioEntered.getAndSet(false)) CallAudio.leave(appContext)
        // 1000 is the WebSocket normal-closure code.
        socketRef.getAndSet(null)?.close(1000, null)
    }

    /**
     * Only the cause is inspected when there is one: a ConnectException wrapped in another
     * exception maps to NETWORK_SLOW, but an outer ConnectException with an unrelated cause does
     * not.
     */
    private fun friendlyError(error: Throwable): String = when (error.cause ?: error) {
        is UnknownHostException, is SocketTimeoutException, is ConnectException ->
            KidFriendlyErrors.NETWORK_SLOW
        else -> KidFriendlyErrors.EAR_LINE_PROBLEM
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 20_000L
    }
}
