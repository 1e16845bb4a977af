/*
 * Replaces OkHttpClient's socket factory with SpeechService, so BailianTtsClient runs with no
 * network. Its sockets answer run-task and finish-task at once and record continue-task text. The
 * test speaks one whole utterance, then opens a streamed one on a new socket. It then delivers the
 * first socket's failure late and checks that both utterances' text still reached the service.
 */
package me.rensalio.xiaotonghua.voice

import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import me.rensalio.xiaotonghua.parent.ParentSettings
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Utterances spoken one after another over the speech service's sockets. */
@RunWith(RobolectricTestRunner::class)
class BailianTtsClientTest {
    /**
     * The speech service at the far end of each socket: it starts each task and finishes it when
     * asked. A cancelled socket's failure comes only when the test hands it on, as late as it likes.
     */
    private class SpeechService : OkHttpClient() {
        /**
         * Each socket with the listener it reports to, in opening order, so the test can reach the
         * first one.
         */
        val listeners = CopyOnWriteArrayList<Pair<WebSocket, WebSocketListener>>()
        val spoken = CopyOnWriteArrayList<String>()

        /**
         * Calls the listener on the caller's thread before returning, so the socket is already
         * open when newWebSocket returns.
         */
        override fun newWebSocket(request: Request, listener: WebSocketListener): WebSocket {
            val socket = object : WebSocket {
                override fun request() = request
                override fun queueSize() = 0L
                override fun send(bytes: ByteString) = true
                override fun close(code: Int, reason: String?) = true
                override fun cancel() = Unit

                override fun send(text: String): Boolean {
                    val json = JSONObject(text)
                    // Dispatches on header.action; any other action is ignored but still accepted.
                    when (json.getJSONObject("header").getString("action")) {
                        "run-task" -> listener.onMessage(this, event("task-started"))
                        "continue-task" -> spoken += json.getJSONObject("payload").getJSONObject("input").getString("text")
                        "finish-task" -> listener.onMessage(this, event("task-finished"))
                    }
                    return true
                }
            }
            listeners += socket to listener
            // A 101 Switching Protocols response, the status for a WebSocket upgrade, with an
            // empty message.
            listener.onOpen(socket, Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(101).message("").build())
            return socket
        }

        private fun event(name: String) = """{"header":{"event":"$name"}}"""
    }

    @Test
    fun theLastSocketsLateFailureLeavesTheNextUtteranceAlone() = runBlocking {
        val service = SpeechService()
        val tts = BailianTtsClient({ ParentSettings(bailianApiKey = "key") }, service)
        tts.speak("你好。")
        tts.openSpeak()
        val (first, listener) = service.listeners.first()
        // The failure goes to the first socket's listener while the second utterance is open.
        listener.onFailure(first, IOException("Canceled"), null) // the first socket's cancel, arriving now
        tts.appendSpeak("我们接着说。")
        tts.closeSpeak()
        assertEquals(listOf("你好。", "我们接着说。"), service.spoken)
    }
}
