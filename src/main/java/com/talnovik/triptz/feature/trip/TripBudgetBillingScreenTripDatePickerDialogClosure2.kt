/*
 * Returns the dismiss button for a date picker dialog. It calls onDismiss directly on click, reads
 * no picker state, and carries the caller's test tag.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal fun TripBudgetBillingScreenTripDatePickerDialogClosure2(
    onDismiss: () -> Unit,
    dismissTestTag: String,
): @Composable () -> Unit = {
    TextButton(
        onClick = onDismiss,
        modifier = Modifier.testTag(dismissTestTag),
    ) {
        Text("取消")
    }
}
