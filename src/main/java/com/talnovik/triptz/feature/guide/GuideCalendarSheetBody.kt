/*
 * Draws the calendar sheet's body: a header row whose arrow buttons move the caller-owned
 * visibleMonth back or forward one month around the month title, then the month grid, then a
 * legend. The function only writes to the two MutableState holders it receives. The title and grid
 * read calendarMonth, not visibleMonth, and nothing here rebuilds calendarMonth from visibleMonth,
 * so a step changes the display only when the caller does that rebuild.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors
import java.time.LocalDate
import java.time.YearMonth

/** Month header with previous/next navigation, followed by the month grid and its legend. */
@Composable
internal fun ColumnScope.GuideCalendarSheetBody(
    calendarMonth: GuideCalendarMonth,
    visibleMonth: MutableState<YearMonth>,
    selectedDate: MutableState<LocalDate?>
) {
    // SpaceBetween pushes the two arrow buttons to the row's edges and leaves the title in the
    // middle, centred vertically with them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // YearMonth has no day to clamp, and minusMonths crosses year boundaries, so January 2024
        // steps back to December 2023.
        IconButton(
            onClick = { visibleMonth.value = visibleMonth.value.minusMonths(1) },
            modifier = Modifier.testTag("guide-center-calendar-prev-month"),
            content = {
                AppIcon(
                    icon = AppIcons.ChevronLeft,
                    contentDescription = "\u4e0a\u4e2a\u6708",
                    tint = TriptzColors.textSecondary,
                    modifier = Modifier.size(18.dp)
                )
            }
        )
        // The title text comes from calendarMonth, so it updates only after the caller passes a
        // month built from the new visibleMonth.
        Text(
            text = calendarMonth.title,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            color = TriptzColors.textPrimary
        )
        // plusMonths also rolls the year over, so December 2024 steps forward to January 2025.
        IconButton(
            onClick = { visibleMonth.value = visibleMonth.value.plusMonths(1) },
            modifier = Modifier.testTag("guide-center-calendar-next-month"),
            content = {
                AppIcon(
                    icon = AppIcons.ChevronRight,
                    contentDescription = "\u4e0b\u4e2a\u6708",
                    tint = TriptzColors.textSecondary,
                    modifier = Modifier.size(18.dp)
                )
            }
        )
    }
    // A picked date also sets visibleMonth to that date's month. If the grid offers a date outside
    // the current month, for example 2 March while February is shown, the view moves to March. A
    // date inside the current month leaves visibleMonth equal.
    GuideCalendarMonthGrid(
        month = calendarMonth,
        onDateSelected = { date ->
            selectedDate.value = date
            visibleMonth.value = YearMonth.from(date)
        }
    )
    GuideCalendarLegend()
}
