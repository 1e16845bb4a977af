/*
 * Implements SpeakerTagger with no overrides, so only the interface's defaults apply.
 */
package me.rensalio.xiaotonghua.voiceprint

object NoOpSpeakerTagger : SpeakerTagger
