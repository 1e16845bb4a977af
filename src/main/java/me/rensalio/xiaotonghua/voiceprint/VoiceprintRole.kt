/*
 * Roles a voiceprint can be enrolled under, passed to store.saveRole.
 */
package me.rensalio.xiaotonghua.voiceprint

enum class VoiceprintRole { Child, Adult }
