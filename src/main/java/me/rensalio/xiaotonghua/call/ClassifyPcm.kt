package me.rensalio.xiaotonghua.call

import me.rensalio.xiaotonghua.voiceprint.SpeakerKind

/** 把一段 PCM 交给 SpeakerTagger 判定说话人类别。 */
private suspend fun CallSession.classifyPcm(pcm: ByteArray): SpeakerKind =
    speakerTagger.classify(pcm)
