/*
 * Wraps the trip summary card as a no-argument composable so it can be handed to a card slot. It
 * holds every value and callback the card needs and passes each one to `TripWorkbenchSummaryCard`
 * under the same name, unchanged. It keeps no state of its own: a new status, pending status or
 * flag means building a new instance. Adding a card parameter therefore needs a new constructor
 * field and a new named argument here.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.Composable

import com.talnovik.triptz.feature.route.RoutePreview

/** 旅行总览卡片内容。 */
internal class TripWorkbenchScreenTripWorkbenchPrimaryCardClosure1x1x1x3(
    private val tripRepository: TripRepository?,
    private val trip: TripSummary,
    private val workbench: TravelTripWorkbench,
    private val currentStatus: TripStatus,
    private val canManageLifecycle: Boolean,
    private val pendingStatus: TripStatus?,
    private val onEdit: () -> Unit,
    private val onSelectStatus: (TripStatus) -> Unit,
    private val onConfirmStatus: () -> Unit,
    private val onCancelStatus: () -> Unit,
    private val onArchive: () -> Unit,
    private val isArchiving: Boolean,
    private val isStatusUpdating: Boolean,
    private val isReadOnly: Boolean,
    private val useSamples: Boolean,
    private val onOpenBills: () -> Unit,
    private val onOpenBudget: () -> Unit,
    private val onOpenMembers: () -> Unit,
    private val onOpenReferenceCenter: () -> Unit,
    private val onOpenContentReference: (String) -> Unit,
    private val onOpenRouteReference: (RoutePreview) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Nullable values such as `tripRepository` and `pendingStatus` are passed through as they
        // are, null included. How they are handled is up to `TripWorkbenchSummaryCard`.
        TripWorkbenchSummaryCard(
            tripRepository = tripRepository,
            trip = trip,
            workbench = workbench,
            currentStatus = currentStatus,
            canManageLifecycle = canManageLifecycle,
            pendingStatus = pendingStatus,
            onEdit = onEdit,
            onSelectStatus = onSelectStatus,
            onConfirmStatus = onConfirmStatus,
            onCancelStatus = onCancelStatus,
            onArchive = onArchive,
            isArchiving = isArchiving,
            isStatusUpdating = isStatusUpdating,
            isReadOnly = isReadOnly,
            useSamples = useSamples,
            onOpenBills = onOpenBills,
            onOpenBudget = onOpenBudget,
            onOpenMembers = onOpenMembers,
            onOpenReferenceCenter = onOpenReferenceCenter,
            onOpenContentReference = onOpenContentReference,
            onOpenRouteReference = onOpenRouteReference,
        )
    }
}
