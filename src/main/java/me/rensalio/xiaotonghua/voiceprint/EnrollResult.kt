/*
 * Enrollment outcome: success or too short with speech milliseconds, or failure with a message.
 */
package me.rensalio.xiaotonghua.voiceprint

sealed class EnrollResult {
    data class Ok(val speechMs: Int) : EnrollResult()
    data class TooShort(val speechMs: Int) : EnrollResult()
    data class Failed(val message: String) : EnrollResult()
}
