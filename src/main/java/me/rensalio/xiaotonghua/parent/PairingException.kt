/*
 * Exception that carries a Kind and uses the kind's name as its message.
 */
package me.rensalio.xiaotonghua.parent

class PairingException(val kind: Kind) : Exception(kind.name) {
    enum class Kind { Taken, Missing, Unavailable }
}
