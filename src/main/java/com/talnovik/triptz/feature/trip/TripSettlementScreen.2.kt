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
    var page by remember { mutableStateOf(TripSettlementPage.Preview) }
    // These three caches are keyed on repository and trip.id, so switching trips drops them. The
    // unkeyed state below (page, active snapshot, dialog, refresh, error) carries over.
    var memberNames by remember(repository, trip.id) { mutableStateOf<Map<String, String>>(emptyMap()) }
    var resolvedUserId by remember(currentUserId, trip.id) { mutableStateOf(currentUserId) }
    // Seeded synchronously from the repository's cached preview. memberNames is still empty at
    // this point, so names are resolved from an empty map until a refresh replaces the lines.
    var previewLines by remember(repository, trip.id) {
        mutableStateOf<List<TripSettlementLinePreview>?>(
            repository?.peekMyTripSettlementPreview(trip.id)?.lines?.let { lines ->
                lines.map { toTripSettlementLinePreview(it, memberNames) }
            }
        )
    }
    var snapshots by remember(repository, trip.id) {
        mutableStateOf<List<TripSettlementSnapshotPreview>?>(
            repository?.peekMyTripSettlements(trip.id)?.map(::toTripSettlementSnapshotPreview)
        )
    }
    var activeSnapshotId by remember { mutableStateOf<String?>(null) }
    var detailDialogSnapshotId by remember { mutableStateOf<String?>(null) }
    var detailDialogState by remember { mutableStateOf(TripSettlementBillDetailsUiState()) }
    var isRefreshing by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var hasDetail by remember { mutableStateOf(false) }

    // Without a repository the screen falls back to the built-in sample data.
    val livePreviewLines = previewLines ?: if (repository == null) settlementLines else emptyList()
    val liveSnapshots = snapshots ?: if (repository == null) settlementSnapshots else emptyList()
    // Falls back to the first snapshot when no id is selected or the selected id is no longer in
    // the list.
    val activeSnapshot = liveSnapshots.firstOrNull { it.id == activeSnapshotId } ?: liveSnapshots.firstOrNull()

    // Archived or completed trips are read-only.
    val showPreviewFab = !trip.isArchived && trip.status != TripStatus.Completed

    // Snapshots whose id starts with "fixture-" get sample bills even when a repository is
    // present. Bill lookups use "me" while the user id is unresolved.
    val loadBillDetailsForSnapshot: (TripSettlementSnapshotPreview) -> List<Any> = { snapshot ->
        if (repository == null || snapshot.id.startsWith("fixture-")) {
            Bills.sampleForTrip(trip.id)
        } else {
            repository.peekMySettlementSnapshotBillIds(trip.id, snapshot.id)
                .mapNotNull { repository.peekBillSnapshot(it, resolvedUserId ?: "me") }
        }
    }

    // Looks the id up in this composition's liveSnapshots. An unknown id yields a null bill list
    // rather than an empty one.
    val updateDetailDialogState: (String, Boolean) -> Unit = { snapshotId, isLoading ->
        val snapshot = liveSnapshots.find { it.id == snapshotId }
        detailDialogState = TripSettlementBillDetailsUiState(
            snapshot?.let(loadBillDetailsForSnapshot),
            isLoading
        )
    }

    // Reruns whenever the repository or trip changes. resolvedUserId is written before the call,
    // so refreshSettlements already sees "me" when there is no repository.
    LaunchedEffect(repository, trip.id) {
        if (repository == null) {
            resolvedUserId = "me"
        }
        // The pull-to-refresh call below is identical except that it also passes isUserInitiated
        // and openDetailDialog as true.
        refreshSettlements(
            repository = repository,
            trip = trip,
            currentUserId = resolvedUserId,
            scope = scope,
            memberNames = memberNames,
            previewLines = previewLines,
            snapshots = snapshots,
            memberNamesUpdater = { memberNames = it },
            previewLinesUpdater = { previewLines = it },
            resolvedUserIdUpdater = { resolvedUserId = it },
            snapshotsUpdater = { snapshots = it },
            activeSnapshotIdUpdater = { activeSnapshotId = it },
            detailDialogSnapshotIdUpdater = { detailDialogSnapshotId = it },
            isRefreshingUpdater = { isRefreshing = it },
            errorMessageUpdater = { errorMessage = it },
            detailDialogStateUpdater = { detailDialogState = it },
            openLatestDetailUpdater = updateDetailDialogState
        )
    }

    // System back and the toolbar back button share navigateBack, so both behave the same on
    // either page.
    BackHandler { navigateBack(onBack = onBack, setPage = { page = it }) }

    // The tag combines the lowercased page name and the trip id, e.g. "trip-settlement-preview-42"
    // for trip "42".
    TripSecondaryScaffold(
        title = if (page == TripSettlementPage.Preview) "AA 预览" else "AA 快照",
        modifier = Modifier.testTag("trip-settlement-${page.name.lowercase()}-${trip.id}"),
        subtitle = if (page == TripSettlementPage.Detail) activeSnapshot?.status else null,
        fabContent = if (page == TripSettlementPage.Preview && showPreviewFab) {
            {
                // Opens in the loading state. With no active snapshot the id is "preview-live",
                // which only yields bills if a snapshot with that id exists.
                TripSettlementPrimaryFabCta(
                    onClick = { updateDetailDialogState(activeSnapshotId ?: "preview-live", true) }
                )
            }
        } else null,
        isRefreshing = isRefreshing,
        onRefresh = {
            refreshSettlements(
                repository = repository,
                trip = trip,
                currentUserId = resolvedUserId,
                scope = scope,
                memberNames = memberNames,
                previewLines = previewLines,
                snapshots = snapshots,
                memberNamesUpdater = { memberNames = it },
                previewLinesUpdater = { previewLines = it },
                resolvedUserIdUpdater = { resolvedUserId = it },
                snapshotsUpdater = { snapshots = it },
                activeSnapshotIdUpdater = { activeSnapshotId = it },
                detailDialogSnapshotIdUpdater = { detailDialogSnapshotId = it },
                isRefreshingUpdater = { isRefreshing = it },
                errorMessageUpdater = { errorMessage = it },
                detailDialogStateUpdater = { detailDialogState = it },
                openLatestDetailUpdater = updateDetailDialogState,
                isUserInitiated = true,
                openDetailDialog = true
            )
        },
        pullToRefreshStrings = TriptzPullToRefreshStrings(refreshingLabel = "正在同步 AA 分账"),
        refreshContentTag = "trip-settlement-refresh",
        onBack = { navigateBack(onBack = onBack, setPage = { page = it }) }
    ) {
        TripSettlementScreenBody(
                page = page,
                livePreviewLines = livePreviewLines,
                liveSnapshots = liveSnapshots,
                activeSnapshot = activeSnapshot,
                loadBillDetailsForSnapshot = loadBillDetailsForSnapshot,
                showPreviewFab = showPreviewFab,
                resolvedUserId = resolvedUserId,
                openSettlementDetail = updateDetailDialogState,
                repository = repository,
                scope = scope,
                trip = trip,
                previewLines = previewLines,
                snapshots = snapshots,
                activeSnapshotId = activeSnapshotId,
                detailDialogSnapshotIdUpdater = { detailDialogSnapshotId = it },
                detailDialogStateUpdater = { detailDialogState = it },
                memberNames = memberNames,
                memberNamesUpdater = { memberNames = it },
                resolvedUserIdUpdater = { resolvedUserId = it },
                snapshotsUpdater = { snapshots = it },
                activeSnapshotIdUpdater = { activeSnapshotId = it },
                isRefreshingUpdater = { isRefreshing = it },
                errorMessage = errorMessage,
                errorMessageUpdater = { errorMessage = it },
                openDetailUpdater = { hasDetail = it },
                detailDialogStateValue = detailDialogState,
                openDetailRequested = hasDetail,
                isRefreshing = isRefreshing
            )
    }
}
