package me.rensalio.xiaotonghua.ui.parent

/** Which page of the voiceprint flow is showing. */
internal enum class VpPage { Hub, Consent, EnrollChild, EnrollAdult, Try, Delete }
