/*
 * Changes settlement state in two ways. updateLocalSettlementLine rewrites one line inside the
 * snapshot list and recomputes that snapshot's status. generateSnapshot creates a new snapshot,
 * either locally when there is no repository or through the repository followed by
 * refreshSettlements. Both write their results into MutableState owned by the caller.
 * generateSnapshot also moves the selection to the new snapshot and switches the page to Detail.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * snapshotsState is overwritten from the snapshots argument, not from its own value, so the caller
 * must pass the current list; a stale list would drop newer changes.
 */
internal fun updateLocalSettlementLine(
    snapshot: TripSettlementSnapshotPreview?,
    snapshots: List<TripSettlementSnapshotPreview>,
    snapshotsState: MutableState<List<TripSettlementSnapshotPreview>?>,
    line: TripSettlementLinePreview,
    transform: (TripSettlementLinePreview) -> TripSettlementLinePreview,
) {
    // The line's own settlementId wins over the passed snapshot. If neither is known, the state is
    // left untouched.
    val settlementId = line.settlementId ?: snapshot?.id ?: return
    // If no snapshot has this id, the mapped list equals the old one but is still written. If
    // several lines in the snapshot share line.id, each of them is transformed.
    val nextSnapshots = snapshots.map { item ->
        if (item.id == settlementId) {
            val nextLines = item.lines.map { existing ->
                if (existing.id == line.id) transform(existing) else existing
            }
            // A snapshot reads "已完成" only when every line is both confirmed and paid, otherwise
            // "确认中". A snapshot with no lines counts as "已完成", because all() is true on an empty
            // list.
            item.copy(status = if (nextLines.all { it.confirmed && it.paid }) "已完成" else "确认中", lines = nextLines)
        } else {
            item
        }
    }
    // The state gets a newly built list, so only the matching snapshot and line change.
    snapshotsState.value = nextSnapshots
}

/**
 * Creates a new snapshot from the given lines. The remote path ignores lines and snapshots and
 * sends only the trip id and a name.
 */
internal fun generateSnapshot(
    lines: List<TripSettlementLinePreview>,
    repository: TripRepository?,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    snapshots: List<TripSettlementSnapshotPreview>,
    snapshotsState: MutableState<List<TripSettlementSnapshotPreview>?>,
    activeSnapshotId: MutableState<String?>,
    page: MutableState<TripSettlementPage>,
    operating: MutableState<Boolean>,
    summary: TripSummary,
    updateDetailDialogState: (String, Boolean) -> Unit,
    memberDisplayNames: MutableState<Map<String, String>>,
    previewLines: MutableState<List<TripSettlementLinePreview>?>,
    resolvedCurrentUserId: MutableState<String?>,
    detailDialogSnapshotId: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    detailDialogState: MutableState<TripSettlementBillDetailsUiState>,
) {
    // With no lines, only the error is set. No snapshot is created and the page stays put.
    if (lines.isEmpty()) {
        errorMessage.value = "暂无可分账的账单，请先在账单页录入开销"
        return
    }
    // Without a repository, build a local preview snapshot instead of calling the backend.
    if (repository == null) {
        // The id is one past the current count, e.g. two snapshots give "ui-test-3".
        val snapshotId = "ui-test-${snapshots.size + 1}"
        // The new snapshot goes first, with every line reset to unconfirmed and unpaid and tied to
        // the new id.
        snapshotsState.value =
            listOf(
                TripSettlementSnapshotPreview(
                    id = snapshotId,
                    name = "UI 测试快照",
                    status = "确认中",
                    lines = lines.map { it.copy(confirmed = false, paid = false, settlementId = snapshotId) }
                )
            ) + snapshots
        // The selection and page change only after the list is written, so Detail opens on a
        // snapshot that already exists in state.
        activeSnapshotId.value = snapshotId
        page.value = TripSettlementPage.Detail
        return
    }
    scope.launch {
        operating.value = true
        errorMessage.value = null
        // The name is the trip title plus " AA 快照", e.g. a title "Kyoto" gives "Kyoto AA 快照". The
        // value the repository returns becomes the new snapshot id.
        runCatching { repository.createMyTripSettlement(summary.id, "${summary.title} AA 快照") }
            .onSuccess { snapshotId ->
                activeSnapshotId.value = snapshotId
                // On success, the page moves to Detail before the reload, and the reload is asked
                // to refresh the preview and reset the detail dialog.
                page.value = TripSettlementPage.Detail
                refreshSettlements(
                    repository = repository,
                    trip = summary,
                    onLoadDetailBills = updateDetailDialogState,
                    scope = scope,
                    memberDisplayNames = memberDisplayNames,
                    previewLines = previewLines,
                    resolvedCurrentUserId = resolvedCurrentUserId,
                    snapshots = snapshotsState,
                    activeSnapshotId = activeSnapshotId,
                    detailDialogSnapshotId = detailDialogSnapshotId,
                    isLoading = isLoading,
                    errorMessage = errorMessage,
                    detailDialogState = detailDialogState,
                    forcePreviewRefresh = true,
                    resetDetailDialog = true
                )
            }
            .onFailure { error -> errorMessage.value = error.toUserMessage("生成 AA 快照失败") }
        // This runs after both success and failure, so the operating flag is always cleared.
        operating.value = false
    }
}
