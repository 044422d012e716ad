/*
 * Wraps the workbench modules section as a no-argument composable. It passes its captured values
 * and callbacks to `TripWorkbenchModulesSection` unchanged.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.Composable

/** 工作台模块区内容。 */
internal class TripWorkbenchScreenTripWorkbenchPrimaryCardClosure1x1x1x4(
    private val workbench: TravelTripWorkbench?,
    private val useSamples: Boolean,
    private val onOpenItinerary: (() -> Unit)?,
    private val onOpenMembers: () -> Unit,
    private val onOpenReferenceCenter: () -> Unit,
    private val onOpenSettlement: () -> Unit,
    private val onOpenSupplies: () -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // A null `workbench` or `onOpenItinerary` reaches the section as null. This wrapper adds
        // no fallback.
        TripWorkbenchModulesSection(
            workbench = workbench,
            useSamples = useSamples,
            onOpenItinerary = onOpenItinerary,
            onOpenMembers = onOpenMembers,
            onOpenReferenceCenter = onOpenReferenceCenter,
            onOpenSettlement = onOpenSettlement,
            onOpenSupplies = onOpenSupplies,
        )
    }
}
