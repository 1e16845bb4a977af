package me.rensalio.xiaotonghua.voice

/**
 * Keyless stand-in for speech recognition, beside [StubTtsClient]: it hears nothing, so a call
 * without a Bailian key greets the child and keeps listening.
 */
class StubAsrClient : AsrClient {
    override val providerName: String = "ASR (stub)"
    override val isStub: Boolean = true

    override suspend fun start(listener: TranscriptListener) = Unit

    override suspend fun stop() = Unit
}
