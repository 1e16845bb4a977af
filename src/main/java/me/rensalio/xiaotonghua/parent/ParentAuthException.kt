package me.rensalio.xiaotonghua.parent

/** Typed failure of the parent API, carrying its kind. */
class ParentAuthException(val kind: Kind) : Exception(kind.name) {
    enum class Kind { BadPhone, BadCode, Cooldown, Unavailable, Unauthorized, PayUnconfigured }
}
