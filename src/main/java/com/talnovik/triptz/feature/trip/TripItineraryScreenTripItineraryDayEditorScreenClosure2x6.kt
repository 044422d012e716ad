/*
 * Renders the entry list for one itinerary day as a composable lambda that runs inside a caller's
 * ColumnScope. A day with no entries shows a single hint line. Otherwise each entry, in comparator
 * order, becomes a rounded card: tapping the card calls onEditEntry and tapping its delete chip
 * calls onDeleteEntry. A create chip follows either branch. The class keeps no state, and every
 * action goes back through the three callbacks.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Because the class implements the composable function type, an instance can be passed wherever
 * ColumnScope content is expected.
 */
internal class TripItineraryScreenTripItineraryDayEditorScreenClosure2x6(
  private val day: TripItineraryDayPreview,
  private val onCreateEntry: () -> Unit,
  private val onEditEntry: (TripItineraryEntryPreview) -> Unit,
  private val onDeleteEntry: (TripItineraryEntryPreview) -> Unit,
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(columnScope: ColumnScope) {
    columnScope.run {
      Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // For an empty list, only the hint text is drawn, with no cards and no delete chips.
        if (day.entries.isEmpty()) {
          Text(
            text = "先把当天关键事项补进来，保存行程日时会一起提交。",
            color = TriptzColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
          )
        } else {
          // sortedWith builds a new list and leaves day.entries untouched, and entries the
          // comparator treats as equal keep their relative order. On each card, clip comes before
          // background so the fill is rounded, and clickable comes before padding so the padded
          // area is tappable too.
          day.entries.sortedWith(TripItineraryScreenTripItineraryDayEditorScreenInvokeLambdaInlinedSortedByClosure2x6x8x1()).forEach { entry ->
            Column(
              modifier = Modifier
                .fillMaxWidth()
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(16.dp))
                .background(TriptzColors.backgroundPrimary)
                .clickable { onEditEntry(entry) }
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .testTag("trip-itinerary-day-editor-entry-${entry.id}"),
              verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
              Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
              ) {
                // weight(1f) gives the title only the width left after the delete chip is
                // measured, so a long title shrinks to one ellipsized line instead of pushing the
                // chip out.
                Text(
                  text = entry.title,
                  modifier = Modifier.weight(1f),
                  color = TriptzColors.textPrimary,
                  style = MaterialTheme.typography.titleSmall,
                  fontWeight = FontWeight.Bold,
                  overflow = TextOverflow.Ellipsis,
                  maxLines = 1,
                )
                // The chip's own clickable sits inside the card's clickable, so a tap on the chip
                // calls onDeleteEntry rather than onEditEntry.
                Text(
                  text = "删除",
                  modifier = Modifier
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(999.dp))
                    .background(Color.White.copy(alpha = 0.72f))
                    .clickable { onDeleteEntry(entry) }
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .testTag("trip-itinerary-day-editor-delete-entry-${entry.id}"),
                  color = TriptzColors.like,
                  style = MaterialTheme.typography.labelSmall,
                  fontWeight = FontWeight.Medium,
                )
              }
              // Time range and address share one text joined by a middle dot, capped at two lines.
              Text(
                text = "${entry.timeRange} · ${entry.address}",
                color = TriptzColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
              )
            }
          }
        }
        // The create chip sits outside the if/else, so it appears below the hint or below the last
        // card.
        Text(
          text = "新增行程项",
          modifier = Modifier
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(999.dp))
            .background(TriptzColors.brandGreenTint)
            .clickable { onCreateEntry() }
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("trip-itinerary-day-editor-create-entry"),
          color = TriptzColors.brandGreenDark,
          style = MaterialTheme.typography.labelMedium,
          fontWeight = FontWeight.SemiBold,
        )
      }
    }
  }
}
