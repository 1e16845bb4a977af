/*
 * Asks the TTS engine to get ready before it is needed.
 */
package me.rensalio.xiaotonghua.call

/** 预备 TTS。失败吞掉。 */
private suspend fun CallSession.prepareTts() {
    runCatching { tts.prepare() }
}
