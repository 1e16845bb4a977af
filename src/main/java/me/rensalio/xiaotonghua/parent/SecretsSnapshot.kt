package me.rensalio.xiaotonghua.parent

/** The secrets [SecureSecretsStore] holds for settings; blank when unset. */
data class SecretsSnapshot(
    val deepseekApiKey: String,
    val bailianApiKey: String,
    val parentPin: String,
)
