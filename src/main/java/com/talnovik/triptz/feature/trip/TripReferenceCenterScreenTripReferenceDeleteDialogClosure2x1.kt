package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Label of the confirm button in the delete dialog; shows progress text while saving.
 */
internal class TripReferenceCenterScreenTripReferenceDeleteDialogClosure2x1(
    private val isSaving: Boolean
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        textButtonScope: RowScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        sourceInformation(`$composer`, "C1374@64256L64:TripReferenceCenterScreen.kt#etpk5s")
        // The mask keeps the parent-changed bit and the force bit; a value of 16 means neither is
        // set, so the label is skipped when the composer is skipping.
        if ((`$changed` and 0x11) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1658710483, `$changed`, -1,
                "com.talnovik.triptz.feature.trip.TripReferenceDeleteDialog.<anonymous>.<anonymous> (TripReferenceCenterScreen.kt:1374)"
            )
        }
        // isSaving is a snapshot given when the dialog builds this label, so a new label instance
        // is needed to show a change.
        Text(
            text = if (isSaving) "移出中" else "确认移出",
            color = TriptzColors.like
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
