package me.rensalio.xiaotonghua.voiceprint

/** Whose voice a test clip is, as the voiceprint page shows it. */
sealed interface IdentifyResult {
    data object Child : IdentifyResult
    data object Adult : IdentifyResult
    /** Too little speech in the clip to tell. */
    data object TooShort : IdentifyResult
    /** Not enrolled, no model, or no clear answer. */
    data object Failed : IdentifyResult
}
