/*
 * Draws the memory-facts section of the parent settings screen: a header with a pin icon, title
 * and intro, then either an empty-state line or a wrapping row of deletable chips, then an add
 * field with an add link, and a footer with a forget-all link. It holds no state of its own. The
 * fact list and draft text come from the caller, and each edit goes back through a callback, so a
 * change shows only after the caller recomposes with new values.
 */
package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.PushPin
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.ui.components.penClick
import me.rensalio.xiaotonghua.ui.theme.bodySans
import me.rensalio.xiaotonghua.ui.theme.coralDeep
import me.rensalio.xiaotonghua.ui.theme.ink
import me.rensalio.xiaotonghua.ui.theme.inkSoft

internal class PhoneParentSettingsFactsColumn(
  private val memoryFacts: List<String>,
  private val newFact: String,
  private val onNewFact: (String) -> Unit,
  private val onAddFact: () -> Unit,
  private val onDeleteFact: (Int) -> Unit,
  private val onClear: () -> Unit,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Header: icon bubble, then the two-line title/summary.
    Row(verticalAlignment = Alignment.CenterVertically) {
      IconBubble {
        Icon(
          PhosphorIcons.Regular.PushPin,
          contentDescription = null,
          tint = coralDeep,
          modifier = Modifier.size(20.dp),
        )
      }
      Spacer(Modifier.width(10.dp))
      Column {
        Text(
          stringResource(R.string.memory_section_title),
          color = ink,
          fontSize = 16.sp,
          fontWeight = FontWeight.SemiBold,
          fontFamily = bodySans,
        )
        Text(
          stringResource(R.string.memory_section_intro),
          color = inkSoft,
          fontSize = 12.sp,
          fontFamily = bodySans,
        )
      }
    }
    Spacer(Modifier.height(12.dp))
    // Each fact is a removable chip.
    if (memoryFacts.isEmpty()) {
      Text(
        stringResource(R.string.memory_empty),
        color = inkSoft,
        fontSize = 13.sp,
        fontFamily = bodySans,
      )
    } else {
      FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // The index given to onDeleteFact is the chip's position in memoryFacts as passed to this
        // instance, so tapping the second chip calls onDeleteFact(1).
        memoryFacts.forEachIndexed { index, fact ->
          MemoryChip(fact, onDelete = { onDeleteFact(index) })
        }
      }
    }
    // The add field sits right under the chips.
    Spacer(Modifier.height(8.dp))
    // The field is controlled: typed text goes out through onNewFact and appears only once the
    // caller passes it back as newFact.
    QuietField(newFact, onNewFact, stringResource(R.string.memory_add_label), false)
    // onAddFact takes no argument, so the caller must add the draft it holds itself, the same
    // value it supplied as newFact.
    Text(
      stringResource(R.string.memory_add),
      color = coralDeep,
      fontSize = 13.sp,
      fontFamily = bodySans,
      modifier = Modifier.penClick(onAddFact),
    )
    Spacer(Modifier.height(8.dp))
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.SpaceBetween,
    ) {
      // weight(1f) gives the footer text the remaining width, so it wraps instead of pushing the
      // forget-all link off the right edge.
      Text(
        stringResource(R.string.memory_footer),
        color = inkSoft,
        fontSize = 12.sp,
        lineHeight = 18.sp,
        fontFamily = bodySans,
        modifier = Modifier.weight(1f),
      )
      // The forget-all action only renders once there's something to forget.
      if (memoryFacts.isNotEmpty()) {
        Text(
          stringResource(R.string.memory_forget_all),
          color = coralDeep,
          fontSize = 13.sp,
          fontWeight = FontWeight.SemiBold,
          fontFamily = bodySans,
          modifier = Modifier.penClick(onClear),
        )
      }
    }
  }
}
