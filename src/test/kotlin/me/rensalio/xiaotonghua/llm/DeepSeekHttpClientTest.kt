/*
 * Points DeepSeekHttpClient at an HttpServer on loopback that answers every /chat/completions
 * request with the current answer string. It then checks a streamed reply and a plain one whose
 * content is null.
 */
package me.rensalio.xiaotonghua.llm

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import me.rensalio.xiaotonghua.parent.ParentSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The reply as the companion gets it from a chat-completions server on this machine. */
class DeepSeekHttpClientTest {
    /** What the server answers next: a complete JSON reply, or an event stream. */
    private var answer = ""

    /**
     * Port 0 takes a free port, and the handler sends the body whole with its exact length.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/chat/completions") { exchange ->
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    private val client = DeepSeekHttpClient({
        ParentSettings(deepseekApiKey = "key", deepseekBaseUrl = "http://127.0.0.1:${server.address.port}/")
    })

    @After fun stopServer() = server.stop(0)

    @Test
    fun aThinkingChunkWithNullContentAddsNoText() {
        // Four server-sent events, each "data: …" followed by a blank line; the first carries only
        // reasoning_content, with null content.
        answer = listOf(
            """{"choices":[{"delta":{"content":null,"reasoning_content":"想一想"}}]}""",
            """{"choices":[{"delta":{"content":"你好"}}]}""",
            """{"choices":[{"delta":{"content":"呀。"}}]}""",
            "[DONE]",
        ).joinToString("") { "data: $it\n\n" }
        val deltas = mutableListOf<String>()
        assertEquals("你好呀。", runBlocking { client.replyStreaming("", emptyList(), "嗨") { deltas += it } })
        // The null chunk gives no delta, so only two deltas reach onDelta.
        assertEquals(listOf("你好", "呀。"), deltas)

        answer = """{"choices":[{"message":{"content":null}}]}"""
        // A null message content yields the client's fixed fallback sentence, not an empty reply.
        assertEquals("小安想了一下，可是没说出来。我们再试一次好不好？", runBlocking { client.reply("", emptyList(), "嗨") })
    }
}
