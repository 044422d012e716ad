/*
 * Renders a trip's settlement screen, which switches between a preview page and a snapshot detail
 * page. All of its state lives in remembered MutableState holders that are handed to helper
 * functions, so writes made inside those helpers recompose this screen. Cached repository data
 * seeds the preview lines and snapshots, and a launched effect then refreshes them.
 * Pull-to-refresh runs the same refresh with both flags set. Without a repository, built-in sample
 * lines and snapshots are shown and the user id is fixed to "me".
 */
package com.talnovik.triptz.feature.trip

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talnovik.triptz.ui.component.TriptzPullToRefreshStrings

@Composable
fun TripSettlementScreen(
    trip: TripSummary,
    repository: TripRepository? = null,
    currentUserId: String? = null,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val pageState = remember { mutableStateOf(TripSettlementPage.Preview) }
    var page by pageState
    // Keyed on repository and trip id, so switching either one resets the name map to empty.
    val memberNamesState = remember(repository, trip.id) { mutableStateOf<Map<String, String>>(emptyMap()) }
    var memberNames by memberNamesState
    // Starts from currentUserId and resets whenever currentUserId or the trip changes, discarding
    // any id resolved during refresh.
    val resolvedUserIdState = remember(currentUserId, trip.id) { mutableStateOf(currentUserId) }
    var resolvedUserId by resolvedUserIdState
    // Stays null when there is no repository or no cached preview. The fallback below treats that
    // differently from an empty list. Names are mapped with whatever memberNames holds at this
    // moment, which is empty right after a key change.
    val previewLinesState = remember(repository, trip.id) {
        mutableStateOf<List<TripSettlementLinePreview>?>(
            repository?.peekMyTripSettlementPreview(trip.id)?.lines?.let { lines ->
                lines.map { it.toTripSettlementLinePreview(memberNames) }
            }
        )
    }
    val previewLines by previewLinesState
    val snapshotsState = remember(repository, trip.id) {
        mutableStateOf<List<TripSettlementSnapshotPreview>?>(
            repository?.peekMyTripSettlements(trip.id)?.map(TravelTripSettlementItem::toTripSettlementSnapshotPreview)
        )
    }
    val snapshots by snapshotsState
    // Not keyed on the trip, so a selection survives recomposition. Null means no explicit choice,
    // and the first snapshot is used.
    val activeSnapshotIdState = remember { mutableStateOf<String?>(null) }
    val activeSnapshotId by activeSnapshotIdState
    val detailDialogSnapshotIdState = remember { mutableStateOf<String?>(null) }
    val detailDialogStateState = remember { mutableStateOf(TripSettlementBillDetailsUiState()) }
    val isRefreshingState = remember { mutableStateOf(false) }
    val isRefreshing by isRefreshingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val operatingState = remember { mutableStateOf(false) }

    // Without a repository the screen falls back to the built-in sample data.
    val livePreviewLines = previewLines ?: if (repository == null) settlementLines else emptyList()
    val liveSnapshots = snapshots ?: if (repository == null) settlementSnapshots else emptyList()
    // If activeSnapshotId names a snapshot that is no longer in the list, the first snapshot is
    // used instead. An empty list gives null, which leaves the detail subtitle empty.
    val activeSnapshot = liveSnapshots.firstOrNull { it.id == activeSnapshotId } ?: liveSnapshots.firstOrNull()

    // Archived or completed trips are read-only.
    val showPreviewFab = !trip.isArchived && trip.status != TripStatus.Completed

    // My bills in a snapshot come from the cached expense bills and the snapshot's bill shares.
    val loadBillDetailsForSnapshot: (TripSettlementSnapshotPreview) -> List<TripSettlementBillDetailPreview> = { snapshot ->
        buildBillDetails(repository, trip, resolvedUserIdState, snapshot)
    }

    // Looks the id up in this composition's liveSnapshots.
    val updateDetailDialogState: (String, Boolean) -> Unit = { snapshotId, isLoading ->
        onBillDetailsRequested(detailDialogStateState, liveSnapshots, snapshotId, isLoading, loadBillDetailsForSnapshot)
    }

    // Restarts whenever the repository or the trip id changes, reloading settlements for the new
    // key.
    LaunchedEffect(repository, trip.id) {
        if (repository == null) {
            // Gives the sample-data mode a non-null user id, since no repository exists to resolve
            // one.
            resolvedUserId = "me"
        }
        // The pull-to-refresh call below is identical except that it also passes
        // forcePreviewRefresh and resetDetailDialog as true.
        refreshSettlements(
            repository, trip, updateDetailDialogState, scope, memberNamesState, previewLinesState,
            resolvedUserIdState, snapshotsState, activeSnapshotIdState, detailDialogSnapshotIdState,
            isRefreshingState, errorMessageState, detailDialogStateState, false, false
        )
    }

    // System back and the toolbar's back action both go through navigateBack with pageState, so
    // they behave the same.
    BackHandler { navigateBack(onBack, pageState) }

    // The test tag uses the lowercased page name, for example "trip-settlement-preview-" followed
    // by the trip id.
    TripSecondaryScaffold(
        title = if (page == TripSettlementPage.Preview) "AA 预览" else "AA 快照",
        modifier = Modifier.testTag("trip-settlement-${page.name.lowercase()}-${trip.id}"),
        subtitle = if (page == TripSettlementPage.Detail) activeSnapshot?.status else null,
        fabContent = if (page == TripSettlementPage.Preview && showPreviewFab) {
            {
                // Shown only on the Preview page of a trip that is neither archived nor completed.
                // State holders are passed instead of their values so the action can update page,
                // snapshots and errors.
                TripSettlementScreenTripSettlementScreenClosure3(
                    livePreviewLines, repository, liveSnapshots, snapshotsState, scope, trip,
                    memberNamesState, previewLinesState, resolvedUserIdState, updateDetailDialogState,
                    operatingState, errorMessageState, activeSnapshotIdState, pageState,
                    detailDialogSnapshotIdState, isRefreshingState, detailDialogStateState,
                )()
            }
        } else null,
        isRefreshing = isRefreshing,
        onRefresh = {
            refreshSettlements(
                repository, trip, updateDetailDialogState, scope, memberNamesState, previewLinesState,
                resolvedUserIdState, snapshotsState, activeSnapshotIdState, detailDialogSnapshotIdState,
                isRefreshingState, errorMessageState, detailDialogStateState, true, true
            )
        },
        refreshStrings = TriptzPullToRefreshStrings(refreshing = "正在同步 AA 分账"),
        refreshTestTag = "trip-settlement-refresh",
        onBack = { navigateBack(onBack, pageState) }
    ) {
        // The returned function is invoked with the scaffold's content receiver, so the page body
        // renders inside the scaffold's scope.
        TripSettlementScreenTripSettlementScreenClosure6(
            livePreviewLines, liveSnapshots, activeSnapshot, loadBillDetailsForSnapshot, showPreviewFab,
            resolvedUserIdState, updateDetailDialogState, repository, snapshotsState, scope, trip,
            memberNamesState, previewLinesState, errorMessageState, pageState, activeSnapshotIdState,
            detailDialogStateState, detailDialogSnapshotIdState, operatingState, isRefreshingState,
        )(this)
    }
}
