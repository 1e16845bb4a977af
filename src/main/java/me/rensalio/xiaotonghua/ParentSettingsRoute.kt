/*
 * Renders the parent settings destination from three observed state holders supplied by the
 * caller. Every edit goes back to the activity's view model through method references. Back pops
 * to the idle destination without removing it, and the voiceprint is withheld on watch and parent
 * form factors.
 */
package me.rensalio.xiaotonghua

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import me.rensalio.xiaotonghua.english.EnglishPlayUi
import me.rensalio.xiaotonghua.parent.ParentSettings
import me.rensalio.xiaotonghua.ui.form.FormFactor
import me.rensalio.xiaotonghua.ui.navigation.Routes
import me.rensalio.xiaotonghua.ui.parent.ParentSettingsScreen

/**
 * Route: parent settings。
 *
 * Writes go through the CallViewModel of MainActivity.
 */
internal class ParentSettingsRoute(
    private val activity: MainActivity,
    private val nav: NavHostController,
    private val settingsState: State<ParentSettings>,
    private val memoryFactsState: State<List<String>>,
    private val englishPlayUiState: State<EnglishPlayUi>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Reading through delegates inside the composable subscribes this invocation, so a change
        // to any of the three states recomposes the screen with fresh values.
        val settings by settingsState
        val memoryFacts by memoryFactsState
        val englishPlayUi by englishPlayUiState
        // Each bound reference reads activity.viewModel when the screen is composed. The TTS
        // client factory is passed uncalled, so the screen decides when to build clients.
        ParentSettingsScreen(
            settings = settings,
            memoryFacts = memoryFacts,
            english = englishPlayUi,
            onSave = activity.viewModel::saveSettings,
            onAddMemoryFact = activity.viewModel::addMemoryFact,
            onUpdateMemoryFact = activity.viewModel::updateMemoryFact,
            onDeleteMemoryFact = activity.viewModel::deleteMemoryFact,
            onClearMemory = activity.viewModel::clearKidBrain,
            onBack = { nav.popBackStack(Routes.Idle, inclusive = false) },
            ttsClientFactory = activity.viewModel::ttsClientFor,
            // 手表 / 家长端不提供声纹
            voiceprint = if (FormFactor.isWatch || FormFactor.isParent) null
                else activity.viewModel.voiceprint,
        )
    }
}
