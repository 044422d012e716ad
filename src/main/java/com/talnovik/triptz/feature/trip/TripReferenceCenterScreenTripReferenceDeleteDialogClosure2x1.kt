package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Label of the confirm button in the delete dialog; shows progress text while saving.
 */
internal class TripReferenceCenterScreenTripReferenceDeleteDialogClosure2x1(
    private val isSaving: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(textButtonScope: RowScope) {
        // isSaving is a snapshot given when the dialog builds this label, so a new label instance
        // is needed to show a change.
        Text(
            text = if (isSaving) "移出中" else "确认移出",
            color = TriptzColors.like
        )
    }
}
