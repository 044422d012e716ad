/*
 * Checks the trip tab's navigation helpers without any UI. navigateBack rewrites a MutableState
 * that holds the current TripLocalDestination. toTripLocalDestination maps a nullable shell entry
 * to a starting destination. Expected targets are built from tripSummaryForId and tripSamples, so
 * every assertion relies on destination equality.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Test

/** The trip tab's local stack: where back goes, and which screen a shell entry opens. */
class TripLocalNavigationTest {
    private val trip = tripSummaryForId("t1")

    /**
     * Wraps the start in a fresh MutableState, lets navigateBack replace its value and returns the
     * result. List mapping to List shows that back at the root leaves the state unchanged.
     */
    private fun back(from: TripLocalDestination) = mutableStateOf(from).also { navigateBack(it) }.value

    @Test
    fun backGoesOneLevelUp() {
        assertEquals(TripLocalDestination.List, back(TripLocalDestination.List))
        // A create form with no trip goes back to List, but editing an existing trip goes back to
        // that trip's Workbench.
        assertEquals(TripLocalDestination.List, back(TripLocalDestination.CreateEdit()))
        assertEquals(TripLocalDestination.Workbench(trip), back(TripLocalDestination.CreateEdit(trip)))
        // The fromList flag picks the target: true returns to List, and the default returns to the
        // trip's Members.
        assertEquals(TripLocalDestination.List, back(TripLocalDestination.PublicInvite(trip, fromList = true)))
        assertEquals(TripLocalDestination.Members(trip), back(TripLocalDestination.PublicInvite(trip)))
        assertEquals(TripLocalDestination.ReferenceCenter(trip), back(TripLocalDestination.ReferenceContentDetail(trip, "c1")))
        assertEquals(TripLocalDestination.List, back(TripLocalDestination.Workbench(trip)))
    }

    @Test
    fun shellEntriesMapToLocalDestinations() {
        val first = tripSamples.first()
        // A null entry falls back to List, the same as Empty.
        assertEquals(TripLocalDestination.List, null.toTripLocalDestination())
        assertEquals(TripLocalDestination.List, TripInitialDestination.Empty.toTripLocalDestination())
        assertEquals(TripLocalDestination.BudgetBilling(first, true), TripInitialDestination.Bills.toTripLocalDestination())
        assertEquals(TripLocalDestination.BudgetBilling(first, false), TripInitialDestination.Budget.toTripLocalDestination())
        assertEquals(TripLocalDestination.Supplies(first, true), TripInitialDestination.SuppliesCreate.toTripLocalDestination())
        // The expectation follows the mapping's fallback: the first archived sample's Workbench,
        // or List when no sample is archived.
        assertEquals(
            tripSamples.firstOrNull { it.isArchived }?.let { TripLocalDestination.Workbench(it) } ?: TripLocalDestination.List,
            TripInitialDestination.ArchivedWorkbench.toTripLocalDestination(),
        )
    }
}
