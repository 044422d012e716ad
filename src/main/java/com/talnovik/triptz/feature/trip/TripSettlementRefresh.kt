/*
 * Loads a trip's settlement data into caller-owned Compose state in two phases: a synchronous pass
 * over the repository's peek caches, then a coroutine that fetches members, optionally expense
 * bills, preview lines and settlement snapshots, and commits them together. Every read and write
 * goes through get/set helpers on the passed MutableState holders. The detail dialog is kept in
 * step by calling onLoadDetailBills with a boolean flag that the caller interprets.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Shows cached members, preview lines and snapshots first (unless a forced refresh is requested),
// then reloads everything from the repository and updates the screen state or reports the error.
internal fun refreshSettlements(
    repository: TripRepository?,
    trip: TripSummary,
    onLoadDetailBills: (String, Boolean) -> Unit,
    scope: CoroutineScope,
    memberDisplayNames: MutableState<Map<String, String>>,
    previewLines: MutableState<List<TripSettlementLinePreview>?>,
    resolvedCurrentUserId: MutableState<String?>,
    snapshots: MutableState<List<TripSettlementSnapshotPreview>?>,
    activeSnapshotId: MutableState<String?>,
    detailDialogSnapshotId: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    detailDialogState: MutableState<TripSettlementBillDetailsUiState>,
    forcePreviewRefresh: Boolean,
    resetDetailDialog: Boolean,
) {
    // A null repository makes the whole call a no-op: no cached values are shown, the loading flag
    // is not touched and no coroutine starts.
    val currentRepository = repository ?: return
    if (!forcePreviewRefresh) {
        // The cache pass runs only without a forced refresh, so a forced refresh goes straight to
        // the network and passes forceRefresh = true to every fetch.
        currentRepository.peekMyTripMembers(trip.id)?.let { members ->
            setMemberDisplayNames(memberDisplayNames, members.associate { member -> member.userId to member.displayName.ifBlank { member.userName } })
        }
        currentRepository.peekMyTripSettlementPreview(trip.id)?.let { preview ->
            val cachedPreviewLines = preview.lines.map {
                // Names are read back from state after the member step above, so the lines use
                // cached names when those existed and the previous names otherwise.
                it.toTripSettlementLinePreview(getMemberDisplayNames(memberDisplayNames))
            }
            setPreviewLines(previewLines, cachedPreviewLines)
            // The current user id is re-resolved once per cache source, each time passing in the
            // id resolved so far, so the snapshot step below starts from the preview step's
            // result.
            setResolvedCurrentUserId(
                resolvedCurrentUserId,
                resolveTripSettlementCurrentUserId(
                    currentUserId = getResolvedCurrentUserId(resolvedCurrentUserId),
                    previewLines = cachedPreviewLines,
                    memberIds = getMemberDisplayNames(memberDisplayNames).keys
                )
            )
        }
        currentRepository.peekMyTripSettlements(trip.id)?.let { cachedSettlements ->
            val cachedSnapshots = cachedSettlements.map(TravelTripSettlementItem::toTripSettlementSnapshotPreview)
            setSnapshots(snapshots, cachedSnapshots)
            setResolvedCurrentUserId(
                resolvedCurrentUserId,
                resolveTripSettlementCurrentUserId(
                    currentUserId = getResolvedCurrentUserId(resolvedCurrentUserId),
                    snapshotLines = cachedSnapshots.flatMap { it.lines },
                    memberIds = getMemberDisplayNames(memberDisplayNames).keys
                )
            )
            // The first snapshot is chosen only when nothing is selected, so a selection made
            // earlier survives refreshes; an empty list leaves the selection null.
            if (getActiveSnapshotId(activeSnapshotId) == null) {
                setActiveSnapshotId(activeSnapshotId, cachedSnapshots.firstOrNull()?.id)
            }
        }
        // With an open detail dialog, its bills are requested with false during the cache pass.
        getDetailDialogSnapshotId(detailDialogSnapshotId)?.let { snapshotId ->
            onLoadDetailBills(snapshotId, false)
        }
    }
    scope.launch {
        setLoading(isLoading, true)
        setErrorMessage(errorMessage, null)
        val detailSnapshotId = getDetailDialogSnapshotId(detailDialogSnapshotId)
        // When resetDetailDialog is set, an open dialog is reloaded with true before any fetch
        // begins.
        if (detailSnapshotId != null && resetDetailDialog) {
            onLoadDetailBills(detailSnapshotId, true)
        }
        runCatching {
            val members = currentRepository.getMyTripMembers(trip.id, forceRefresh = forcePreviewRefresh)
            if (resetDetailDialog) {
                // The returned bills are not used here; this fetch runs only when
                // resetDetailDialog is set.
                currentRepository.getMyTripExpenseBills(trip.id, forceRefresh = forcePreviewRefresh)
            }
            val nextMemberDisplayNames = members.associate { member ->
                member.userId to member.displayName.ifBlank { member.userName }
            }
            val nextPreviewLines = currentRepository.getMyTripSettlementPreview(
                id = trip.id,
                forceRefresh = forcePreviewRefresh
            ).lines.map { line ->
                line.toTripSettlementLinePreview(memberDisplayNames = nextMemberDisplayNames)
            }
            val settlements = currentRepository.getMyTripSettlements(
                id = trip.id,
                forceRefresh = forcePreviewRefresh
            ).map(TravelTripSettlementItem::toTripSettlementSnapshotPreview)
            // No state is written until every fetch has succeeded, so a failure partway leaves the
            // cached or earlier values on screen.
            Triple(nextMemberDisplayNames, nextPreviewLines, settlements)
        }.onSuccess { (nextMemberDisplayNames, nextPreviewLines, nextSnapshots) ->
            setMemberDisplayNames(memberDisplayNames, nextMemberDisplayNames)
            setPreviewLines(previewLines, nextPreviewLines)
            setSnapshots(snapshots, nextSnapshots)
            // Here preview and snapshot lines go into a single resolution call, unlike the two
            // separate calls of the cache pass.
            setResolvedCurrentUserId(
                resolvedCurrentUserId,
                resolveTripSettlementCurrentUserId(
                    currentUserId = getResolvedCurrentUserId(resolvedCurrentUserId),
                    previewLines = nextPreviewLines,
                    snapshotLines = nextSnapshots.flatMap { it.lines },
                    memberIds = nextMemberDisplayNames.keys
                )
            )
            // The same rule as the cache pass applies: the first fetched snapshot is selected only
            // when nothing is selected.
            if (getActiveSnapshotId(activeSnapshotId) == null) {
                setActiveSnapshotId(activeSnapshotId, nextSnapshots.firstOrNull()?.id)
            }
            getDetailDialogSnapshotId(detailDialogSnapshotId)?.let { snapshotId ->
                onLoadDetailBills(snapshotId, false)
            }
        }.onFailure { throwable ->
            setErrorMessage(errorMessage, throwable.toUserMessage("AA 分账同步失败"))
            // Only the open dialog's loading flag is cleared; copy keeps its other fields as they
            // were.
            if (getDetailDialogSnapshotId(detailDialogSnapshotId) != null) {
                setDetailDialogState(detailDialogState, getDetailDialogState(detailDialogState).copy(loading = false))
            }
        }
        // Runs after either branch, because runCatching turns a thrown exception into the failure
        // path instead of leaving the coroutine early.
        setLoading(isLoading, false)
    }
}
