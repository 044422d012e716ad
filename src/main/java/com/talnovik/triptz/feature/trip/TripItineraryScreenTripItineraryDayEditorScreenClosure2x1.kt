/*
 * Shows one row of two equal-width metric tiles for an itinerary day, placed in a column. The
 * first tile shows how many entries the day holds. The second shows the edited travel date, with
 * the day's own date text as its caption.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 创建行程日期指标区。
 */
internal class TripItineraryScreenTripItineraryDayEditorScreenClosure2x1(
    private val day: TripItineraryDayPreview,
    private val travelDate: MutableState<String>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        columnScope: ColumnScope
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both tiles use weight 1f, so each gets half of the row width that remains after the
            // 10dp gap.
            TripMetricTile(
                label = "\u884c\u7a0b\u9879",
                value = day.entries.size.toString(),
                caption = "\u5f53\u524d\u65e5\u7a0b",
                modifier = Modifier.weight(1f)
            )
            TripMetricTile(
                label = "\u65e5\u671f",
                value = travelDate.value,
                caption = day.dateText,
                modifier = Modifier.weight(1f)
            )
        }
    }
}
