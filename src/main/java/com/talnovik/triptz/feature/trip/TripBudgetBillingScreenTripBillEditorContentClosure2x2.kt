/*
 * Draws one chip per split mode into a flow row, for mode codes 1 to 4, each with its label. The
 * chip whose code equals splitMode gets the green tint and dark text. A null splitMode, or a code
 * outside 1..4, leaves no chip highlighted. Tapping a chip reports its code through
 * onSplitModeChange. A true readOnly only disables the tap, so the current mode stays highlighted.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors

/** Chips for choosing the bill's split mode; the selected mode is highlighted. */
internal class TripBudgetBillingScreenTripBillEditorContentClosure2x2(
    private val splitMode: Int?,
    private val readOnly: Boolean,
    private val onSplitModeChange: (Int) -> Unit
) : @Composable (FlowRowScope) -> Unit {
  @Composable
  override fun invoke(scope: FlowRowScope) {
      // The list order is the order the chips are laid out.
      val options = listOf(1 to "均摊", 2 to "按比例", 3 to "按人数", 4 to "手动")
      options.forEach { (mode, label) ->
         val selected = splitMode == mode
         Text(
            text = label,
            modifier = Modifier.clip(RoundedCornerShape(999.dp))
               .background(if (selected) TriptzColors.brandGreenTint else TriptzColors.backgroundSecondary)
               .clickable(
                  enabled = !readOnly,
                  onClick = remember(onSplitModeChange, mode) { { onSplitModeChange(mode) } }
               )
               .padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (selected) TriptzColors.brandGreenDark else TriptzColors.textSecondary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall
         )
      }
   }
}
