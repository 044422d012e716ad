/*
 * Wraps the occurred-at time picker body in a full-width white surface with 24dp rounded corners
 * and a test tag. The date, time text, callbacks and both hour and minute MutableState objects are
 * passed unchanged to TripBudgetBillingScreenTripOccurredAtTimeDialogClosure1x1, so the caller
 * keeps ownership of the picker state.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/** Dialog body of the occurred-at time picker: a rounded white surface hosting the picker content. */
internal class TripBudgetBillingScreenTripOccurredAtTimeDialogClosure(
    private val selectedDate: LocalDate,
    private val selectedTime: String,
    private val selectedHourDelegate: MutableState<Int>,
    private val selectedMinuteDelegate: MutableState<Int>,
    private val onDismiss: () -> Unit,
    private val onConfirm: (String) -> Unit,
) : @Composable () -> Unit {
    /**
     * Each time it is composed, the surface is emitted and its content builds a fresh inner
     * closure from the same constructor values.
     */
    @Composable
    override fun invoke() {
        // The test tag lets UI tests find the dialog body. The content lambda builds the inner
        // closure and invokes it at once, so the picker is drawn inside the surface.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("trip-bill-occurred-time-dialog"),
            shape = RoundedCornerShape(24.dp),
            color = Color.White,
            content = { TripBudgetBillingScreenTripOccurredAtTimeDialogClosure1x1(
                selectedDate,
                selectedTime,
                selectedHourDelegate,
                selectedMinuteDelegate,
                onDismiss,
                onConfirm,
            )() },
        )
    }
}
