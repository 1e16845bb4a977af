/*
 * Emits one tablet-style memory chip per fact into the caller's flow row.
 */
package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.TabletParentSettingsFacts(
    memoryFacts: List<String>,
    onDeleteFact: (Int) -> Unit,
) {
    // Each delete callback captures the fact's index as composed, so onDeleteFact receives a
    // position, not the text.
    memoryFacts.forEachIndexed { index, fact ->
        MemoryChip(fact, onDelete = { onDeleteFact(index) }, tablet = true)
    }
}
