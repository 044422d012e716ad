/*
 * Lays out the start and end date fields side by side, each taking half the row through
 * weight(1f). A tap does not change a date. It only records in dateTargetState which date is being
 * picked, and startDateState and endDateState are changed elsewhere. Nothing here keeps the end
 * date on or after the start, and a reversed range is floored at one day only by tripDayBadge.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors
import java.time.LocalDate

/**
 * Date range of the trip form: two fields that open the date picker for the start or end date.
 */
internal class TripCreateEditScreenTripCreateEditScreenClosure1x4x6(
    private val startDateState: MutableState<LocalDate>,
    private val dateTargetState: MutableState<TripDateTarget?>,
    private val endDateState: MutableState<LocalDate>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // weight comes from this Row's RowScope, which is why the modifier is built inside the
            // lambda rather than passed in.
            TripDateSelectField(
                label = "开始日期",
                value = startDateState.value.toTripDateInputText(),
                iconTint = TriptzColors.brandGreen,
                testTag = "trip-create-start-date",
                onClick = { dateTargetState.value = TripDateTarget.Start },
                modifier = Modifier.weight(1f),
            )
            // The two fields differ only in label, shown date, test tag and the target they set.
            TripDateSelectField(
                label = "结束日期",
                value = endDateState.value.toTripDateInputText(),
                iconTint = TriptzColors.brandGreen,
                testTag = "trip-create-end-date",
                onClick = { dateTargetState.value = TripDateTarget.End },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
