/*
 * Suspends until a deferred speaker classification finishes, then returns its kind.
 */
package me.rensalio.xiaotonghua.call

import kotlinx.coroutines.Deferred
import me.rensalio.xiaotonghua.voiceprint.SpeakerKind

private suspend fun awaitSpeakerResult(job: Deferred<SpeakerKind>): SpeakerKind = job.await()
