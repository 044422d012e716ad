/*
 * Lays out the scrolling body of the trip workbench inside a box: one column holding the primary
 * trip card, then the other-trips section. Most inputs are MutableState holders shared with the
 * enclosing screen (pending status, status-update and archive flags, workbench, error message),
 * which this block reads during composition and writes through guarded callbacks. A status change
 * is two steps: the card first sets a pending status, then confirms it through updateTripStatus or
 * clears it. While an update or archive is running, the guards ignore further clicks.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.feature.route.RoutePreview
import kotlinx.coroutines.CoroutineScope

/**
 * Acts as the content lambda of a box; all screen state and navigation callbacks come in through
 * the constructor, so each recomposition can use a fresh instance.
 */
internal class TripWorkbenchScreenTripWorkbenchScreenClosure3x1x3(
    private val scrollState: ScrollState,
    private val statusBarTop: Float,
    private val repository: TripRepository?,
    private val summary: TripSummary,
    private val currentStatus: TripStatus,
    private val canManageLifecycle: Boolean,
    private val onEdit: () -> Unit,
    private val pendingStatusState: MutableState<TripStatus?>,
    private val showArchiveConfirmDialogState: MutableState<Boolean>,
    private val isReadOnly: Boolean,
    private val useSamples: Boolean,
    private val onOpenBills: () -> Unit,
    private val onOpenBudget: () -> Unit,
    private val onOpenMembers: () -> Unit,
    private val onOpenReferenceCenter: () -> Unit,
    private val onOpenItinerary: () -> Unit,
    private val onOpenContentReference: (String) -> Unit,
    private val onOpenRouteReference: (RoutePreview) -> Unit,
    private val onOpenSettlement: () -> Unit,
    private val onOpenSupplies: () -> Unit,
    private val onOpenOtherTrip: (TripSummary) -> Unit,
    private val workbenchState: MutableState<TravelTripWorkbench?>,
    private val isStatusUpdatingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val onTripChanged: (TripSummary) -> Unit,
    private val errorMessageState: MutableState<String?>,
    private val isArchivingState: MutableState<Boolean>,
    private val onRetry: () -> Unit = {},
) : (@Composable (BoxScope) -> Unit) {
    @Suppress("AssignedValueIsNeverRead")
    @Composable
    override fun invoke(boxScope: BoxScope) {
        // statusBarTop is added as a raw Float before the dp conversion, so it must already be in
        // dp units; for example, a sum of 80f gives 80.dp of top padding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp)
                .padding(
                    top = (tripWorkbenchContentTopPadding + statusBarTop).dp,
                    bottom = 36.dp,
                )
                .testTag("trip-workbench-background"),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Reading the state values here, inside the composition, makes the column recompose
            // whenever the workbench or the pending status changes.
            val currentWorkbench = workbenchState.value
            val pendingStatus = pendingStatusState.value
            // Keying remember on the state holder keeps the same lambda across recompositions, so
            // the card's parameters stay stable; a change request is dropped while a status update
            // is in flight.
            val onPendingStatusChange = remember(pendingStatusState) {
                { nextStatus: TripStatus ->
                    if (!isStatusUpdatingState.value) {
                        pendingStatusState.value = nextStatus
                    }
                }
            }
            // The lambda reads pendingStatusState at click time instead of the captured
            // pendingStatus, so it confirms the latest choice; with no pending status (null) the
            // click does nothing.
            val onConfirmStatus = remember(
                pendingStatusState,
                summary,
                repository,
                scope,
                onTripChanged,
                workbenchState,
                isStatusUpdatingState,
                errorMessageState,
            ) {
                {
                    val nextStatus = pendingStatusState.value
                    if (nextStatus != null) {
                        updateTripStatus(
                            summary = summary,
                            repository = repository,
                            scope = scope,
                            onTripChanged = onTripChanged,
                            pendingStatusState = pendingStatusState,
                            workbenchState = workbenchState,
                            isStatusUpdatingState = isStatusUpdatingState,
                            errorMessageState = errorMessageState,
                            targetStatus = nextStatus,
                        )
                    }
                }
            }
            // Clearing is blocked during an update, so the pending value stays in place while that
            // update is running.
            val onClearPendingStatus = remember(pendingStatusState) {
                {
                    if (!isStatusUpdatingState.value) {
                        pendingStatusState.value = null
                    }
                }
            }
            // The archive action only raises the confirmation flag and does not archive; it is
            // ignored while an archive is already running.
            val onShowArchiveConfirm = remember(showArchiveConfirmDialogState) {
                {
                    if (!isArchivingState.value) {
                        showArchiveConfirmDialogState.value = true
                    }
                }
            }

            // isArchiving, isStatusUpdating and errorMessage are read from state here, so the card
            // redraws its busy and error display when they change.
            TripWorkbenchPrimaryCard(
                repository = repository,
                summary = summary,
                workbench = currentWorkbench,
                currentStatus = currentStatus,
                canManageLifecycle = canManageLifecycle,
                pendingStatus = pendingStatus,
                onEdit = onEdit,
                onPendingStatusChange = onPendingStatusChange,
                onConfirmStatus = onConfirmStatus,
                onClearPendingStatus = onClearPendingStatus,
                onArchive = onShowArchiveConfirm,
                isArchiving = isArchivingState.value,
                isStatusUpdating = isStatusUpdatingState.value,
                isReadOnly = isReadOnly,
                useSamples = useSamples,
                onOpenBills = onOpenBills,
                onOpenBudget = onOpenBudget,
                onOpenMembers = onOpenMembers,
                onOpenReferenceCenter = onOpenReferenceCenter,
                onOpenItinerary = onOpenItinerary,
                onOpenContentReference = onOpenContentReference,
                onOpenRouteReference = onOpenRouteReference,
                onOpenSettlement = onOpenSettlement,
                onOpenSupplies = onOpenSupplies,
                errorMessage = errorMessageState.value,
                onRetry = onRetry,
            )

            // The current summary is passed so the section can set the open trip apart from the
            // others.
            TripOtherTripsSection(
                currentSummary = summary,
                useSamples = useSamples,
                onOpenOtherTrip = onOpenOtherTrip,
            )
        }
    }
}
