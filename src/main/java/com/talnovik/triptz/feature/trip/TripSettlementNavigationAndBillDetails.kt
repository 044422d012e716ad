/*
 * Wraps plain reads and writes of MutableState in small helpers and builds navigation and
 * bill-detail logic on them. navigateBack treats Preview as the root page. buildBillDetails joins
 * the viewer's shares in a snapshot with the bills the repository returns. onBillDetailsRequested
 * finds the requested snapshot and writes the resulting bill-details UI state, choosing between
 * fresh details, a reset, or a loading mark.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState

/**
 * Like the read and write helpers below, this only returns or assigns .value. A read during
 * composition still registers the usual Compose state dependency.
 */
internal fun currentPage(
    state: MutableState<TripSettlementPage>
): TripSettlementPage {
    return state.value
}

private fun readStringMap(
    state: MutableState<Map<String, String>>
): Map<String, String> {
    return state.value
}

internal fun readText(
    state: MutableState<String?>
): String? {
    return state.value
}

private fun readLinePreviews(
    state: MutableState<List<TripSettlementLinePreview>>
): List<TripSettlementLinePreview> {
    return state.value
}

private fun readSnapshotPreviews(
    state: MutableState<List<TripSettlementSnapshotPreview>>
): List<TripSettlementSnapshotPreview> {
    return state.value
}

private fun readTitle(
    state: MutableState<String>
): String {
    return state.value
}

internal fun readSelectedId(
    state: MutableState<String?>
): String? {
    return state.value
}

internal fun readBillDetails(
    state: MutableState<TripSettlementBillDetailsUiState>
): TripSettlementBillDetailsUiState {
    return state.value
}

private fun readFlag(
    state: MutableState<Boolean>
): Boolean {
    return state.value
}

private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

internal fun readInputText(
    state: MutableState<String>
): String {
    return state.value
}

internal fun readSecondFlag(
    state: MutableState<Boolean>
): Boolean {
    return state.value
}

private fun writeSecondFlag(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * Preview is the root page: back from any other page returns to Preview, and only back from
 * Preview leaves the screen.
 */
internal fun navigateBack(
    onBack: () -> Unit,
    pageState: MutableState<TripSettlementPage>
) {
    val page = currentPage(pageState)
    // Only the Preview page hands control to onBack. For example, back on Detail switches to
    // Preview and the screen stays open.
    if (page == TripSettlementPage.Preview) {
        onBack()
    } else {
        setPage(pageState, TripSettlementPage.Preview)
    }
}

// Lists the bills in which the viewer holds a positive share of the given snapshot.
internal fun buildBillDetails(
    repository: TripRepository?,
    tripSummary: TripSummary,
    viewerUserIdState: MutableState<String?>,
    snapshot: TripSettlementSnapshotPreview
): List<TripSettlementBillDetailPreview> {
    val viewerUserId = readText(viewerUserIdState)
    // Without a viewer id no share can match, so the list is empty.
    if (viewerUserId.isNullOrBlank()) {
        return emptyList()
    }

    // With no repository this is an empty list, so every share is skipped and the result is empty.
    val snapshotBills: List<TravelTripExpenseBillListItem> =
        repository?.peekMyTripExpenseBills(tripSummary.id).orEmpty()
    // If two bills share an id, associateBy keeps the last one.
    val billsById: Map<String, TravelTripExpenseBillListItem> =
        snapshotBills.associateBy { it.id }

    // Only the viewer's own shares with a positive amount count. For example, viewer shares of
    // 12.5 and 0.0 leave one.
    val relevantBillShares: List<TravelTripSettlementBillShareItem> =
        snapshot.billShares.filter { share ->
            share.userId == viewerUserId && share.shareAmount > 0.0
        }

    val details = mutableListOf<TripSettlementBillDetailPreview>()
    for (share in relevantBillShares) {
        // A share whose bill is not among the cached bills is skipped.
        val bill = billsById[share.billId] ?: continue
        // take(10) keeps the first ten characters and returns a shorter string whole.
        val dateLabel = bill.travelDate
            ?: bill.occurredAtUtc.take(10)
        // A blank remark becomes null.
        val normalizedRemark = bill.remark?.trim()?.takeIf { it.isNotEmpty() }
        details.add(
            TripSettlementBillDetailPreview(
                billId = bill.id,
                subject = bill.subjectCode.toSettlementBillSubjectText(),
                payer = bill.payerDisplayName,
                travelDate = dateLabel,
                totalAmount = bill.amount,
                shareAmount = share.shareAmount,
                remark = normalizedRemark
            )
        )
    }
    // Details follow the order of snapshot.billShares, not the order of the bills from the
    // repository.
    return details
}

// Shows the details of the requested snapshot; without a match, resets the state or keeps the items and marks it loading.
internal fun onBillDetailsRequested(
    state: MutableState<TripSettlementBillDetailsUiState>,
    snapshots: List<TripSettlementSnapshotPreview>,
    targetSnapshotId: String?,
    isLoading: Boolean,
    build: (TripSettlementSnapshotPreview) -> List<TripSettlementBillDetailPreview>
) {
    // A null target id never matches.
    val snapshotPreview = targetSnapshotId?.let { id ->
        snapshots.firstOrNull { it.id == id }
    }

    // The build function runs only for a snapshot that was found. The loading flag is copied
    // through, so found details can show together with a loading indicator.
    if (snapshotPreview != null) {
        writeBillDetails(
            state,
            TripSettlementBillDetailsUiState(
                details = build(snapshotPreview),
                loading = isLoading
            )
        )
        return
    }

    // A snapshot that is not found while nothing is loading leaves nothing to show, so the state
    // returns to its defaults.
    if (!isLoading) {
        writeBillDetails(
            state,
            TripSettlementBillDetailsUiState()
        )
        return
    }

    // Any items already shown stay visible while loading.
    val currentState = readBillDetails(state)
    writeBillDetails(
        state,
        currentState.copy(loading = true)
    )
}
