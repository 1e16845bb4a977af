/*
 * Records when each voiceprint role was enrolled; ready needs both timestamps, and empty means
 * neither is set.
 */
package me.rensalio.xiaotonghua.voiceprint

data class VoiceprintSnapshot(
    val childEnrolledAt: Long? = null,
    val adultEnrolledAt: Long? = null,
) {
    val isReady: Boolean get() = childEnrolledAt != null && adultEnrolledAt != null
    val isEmpty: Boolean get() = childEnrolledAt == null && adultEnrolledAt == null
}
