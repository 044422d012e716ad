/*
 * Handles the two per-line actions, confirm and mark paid, which share one flow. Without a
 * repository, each action edits the in-memory snapshot list through updateLocalSettlementLine and
 * moves the selection. With a repository, each action needs the line's settlementId and launches a
 * coroutine that raises operating, calls the repository, and on success selects the snapshot and
 * reloads through refreshSettlements. The many MutableState parameters belong to the caller; they
 * are handed on so the reload can update the same screen state.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Confirms a settlement line; without a repository the line is only updated locally.
internal fun confirmLine(
    repository: TripRepository?,
    scope: CoroutineScope,
    activeSnapshot: TripSettlementSnapshotPreview?,
    currentSnapshots: List<TripSettlementSnapshotPreview>,
    snapshots: MutableState<List<TripSettlementSnapshotPreview>?>,
    activeSnapshotId: MutableState<String?>,
    errorMessage: MutableState<String?>,
    operating: MutableState<Boolean>,
    summary: TripSummary,
    updateDetailDialogState: (String, Boolean) -> Unit,
    presentedDisplayNameByMemberId: MutableState<Map<String, String>>,
    sharedSettlementLines: MutableState<List<TripSettlementLinePreview>?>,
    currentUserId: MutableState<String?>,
    detailDialogSnapshotId: MutableState<String?>,
    isLoadingSettlements: MutableState<Boolean>,
    billDetailsState: MutableState<TripSettlementBillDetailsUiState>,
    line: TripSettlementLinePreview,
) {
    // Offline mode updates the line in place with no busy flag and no error reset. A line without
    // its own settlementId selects the active snapshot instead.
    if (repository == null) {
        updateLocalSettlementLine(activeSnapshot, currentSnapshots, snapshots, line) {
            it.copy(confirmed = true)
        }
        // If both the line's settlementId and the active snapshot are null, the selection becomes
        // null, and updateLocalSettlementLine above has left the list unchanged.
        activeSnapshotId.value = line.settlementId ?: activeSnapshot?.id
        return
    }

    // The remote path needs the line's snapshot id, so a line without one sets an error and
    // returns before anything is launched or marked busy.
    val snapshotId = line.settlementId ?: run {
        errorMessage.value = "请先生成 AA 快照"
        return
    }

    // Everything from here runs later in the launched coroutine. confirmLine itself returns at
    // once, so the caller cannot rely on operating being true right after the call.
    scope.launch {
        operating.value = true
        // Clears any earlier error so that only this request's failure is shown.
        errorMessage.value = null

        // Failures become a user-facing message in errorMessage rather than escaping the
        // coroutine.
        val result = runCatching {
            // The early return for a null repository lets it be used here as non-null. The trip
            // id, snapshot id and line id together identify the line to the repository.
            repository.confirmMyTripSettlementLine(
                id = summary.id,
                settlementId = snapshotId,
                lineId = line.id,
            )
        }

        if (result.isSuccess) {
            // The selection moves to the line's snapshot before the reload, and only when the call
            // succeeded.
            activeSnapshotId.value = snapshotId
            // The arguments are positional. The two trailing true values fill refreshSettlements'
            // two Boolean parameters, which generateSnapshot names forcePreviewRefresh and
            // resetDetailDialog.
            refreshSettlements(
                repository,
                summary,
                updateDetailDialogState,
                scope,
                presentedDisplayNameByMemberId,
                sharedSettlementLines,
                currentUserId,
                snapshots,
                activeSnapshotId,
                detailDialogSnapshotId,
                isLoadingSettlements,
                errorMessage,
                billDetailsState,
                true,
                true,
            )
        }

        // A failure leaves the selection and the snapshot list as they were. Only the message is
        // set, built from the throwable by toUserMessage with "确认分账失败" as its argument.
        result.exceptionOrNull()?.let { throwable ->
            errorMessage.value = throwable.toUserMessage("确认分账失败")
        }
        // The busy flag is reset on both success and failure.
        operating.value = false
    }
}

// Marks a settlement line as paid; without a repository the line is only updated locally.
internal fun markLinePaid(
    repository: TripRepository?,
    scope: CoroutineScope,
    activeSnapshot: TripSettlementSnapshotPreview?,
    currentSnapshots: List<TripSettlementSnapshotPreview>,
    snapshots: MutableState<List<TripSettlementSnapshotPreview>?>,
    activeSnapshotId: MutableState<String?>,
    errorMessage: MutableState<String?>,
    operating: MutableState<Boolean>,
    summary: TripSummary,
    updateDetailDialogState: (String, Boolean) -> Unit,
    presentedDisplayNameByMemberId: MutableState<Map<String, String>>,
    sharedSettlementLines: MutableState<List<TripSettlementLinePreview>?>,
    currentUserId: MutableState<String?>,
    detailDialogSnapshotId: MutableState<String?>,
    isLoadingSettlements: MutableState<Boolean>,
    billDetailsState: MutableState<TripSettlementBillDetailsUiState>,
    line: TripSettlementLinePreview,
) {
    // Offline mode works the same way as confirmLine: a local in-place update, with selection
    // falling back to the active snapshot.
    if (repository == null) {
        updateLocalSettlementLine(activeSnapshot, currentSnapshots, snapshots, line) {
            it.copy(paid = true)
        }
        // For example, a line with settlementId "s2" while "s1" is active selects "s2", so the
        // view moves to the snapshot that was edited.
        activeSnapshotId.value = line.settlementId ?: activeSnapshot?.id
        return
    }

    // Without a snapshot id there is nothing to mark remotely, so this stops with an error.
    val snapshotId = line.settlementId ?: run {
        errorMessage.value = "请先生成 AA 快照"
        return
    }

    scope.launch {
        operating.value = true
        errorMessage.value = null

        val result = runCatching {
            // Only this call and the failure text differ from confirmLine. No confirmed check is
            // made, so a line can be marked paid before it is confirmed.
            repository.markMyTripSettlementLinePaid(
                id = summary.id,
                settlementId = snapshotId,
                lineId = line.id,
            )
        }

        if (result.isSuccess) {
            // The reload runs only after a successful call, with the selection already set to this
            // snapshot.
            activeSnapshotId.value = snapshotId
            // This is the same positional reload as in confirmLine, with both Boolean options
            // true.
            refreshSettlements(
                repository,
                summary,
                updateDetailDialogState,
                scope,
                presentedDisplayNameByMemberId,
                sharedSettlementLines,
                currentUserId,
                snapshots,
                activeSnapshotId,
                detailDialogSnapshotId,
                isLoadingSettlements,
                errorMessage,
                billDetailsState,
                true,
                true,
            )
        }

        result.exceptionOrNull()?.let { throwable ->
            errorMessage.value = throwable.toUserMessage("标记已支付失败")
        }
        // The busy flag is cleared whatever the outcome.
        operating.value = false
    }
}
