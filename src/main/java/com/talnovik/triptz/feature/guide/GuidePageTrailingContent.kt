/*
 * Renders an optional trailing label. When no text is given it shows a 1dp empty box, and
 * otherwise it shows bold, secondary-coloured, small text.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.theme.TriptzColors

internal class GuidePageTrailingContent(
    private val trailing: String?,
) {
    @Composable
    operator fun invoke() {
          // An empty string counts as absent, but a whitespace-only string is still rendered as
          // Text.
          if (trailing.isNullOrEmpty()) {
            Box(
              modifier = Modifier.size(1.dp)
            )
          }
          else {
            Text(
              text = trailing,
              color = TriptzColors.TextSecondary,
              style = MaterialTheme.typography.labelSmall,
              fontWeight = FontWeight.Bold
            )
          }
      }
}
