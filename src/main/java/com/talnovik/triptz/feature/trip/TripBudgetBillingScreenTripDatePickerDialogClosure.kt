/*
 * Returns the confirm button for a date picker dialog. On click it hands onConfirm the selected
 * millis converted by toTripLocalDate, or initialDate when nothing is selected, and the button
 * carries the caller's test tag.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.time.LocalDate

/**
 * The opt-in is required because DatePickerState is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal fun TripBudgetBillingScreenTripDatePickerDialogClosure(
    onConfirm: (LocalDate) -> Unit,
    datePickerState: DatePickerState,
    initialDate: LocalDate,
    confirmTestTag: String,
): @Composable () -> Unit = {
    TextButton(
        onClick = {
            onConfirm(
                datePickerState.selectedDateMillis?.toTripLocalDate() ?: initialDate,
            )
        },
        modifier = Modifier.testTag(confirmTestTag),
    ) {
        Text("确定")
    }
}
