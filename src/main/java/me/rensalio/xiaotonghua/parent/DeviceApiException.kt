/*
 * Failure categories for device calls; the message is the kind's name.
 */
package me.rensalio.xiaotonghua.parent

class DeviceApiException(val kind: Kind) : Exception(kind.name) {
    enum class Kind { Empty, DailyCap, QuietHours, Unavailable }
}
