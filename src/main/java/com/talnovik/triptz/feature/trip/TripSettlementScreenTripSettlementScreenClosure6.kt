/*
 * Renders the settlement section of a trip screen inside a column: an optional error line, then
 * either the preview page or one snapshot's detail page, and last a bill-details dialog. All data
 * comes in through the constructor, and the UI changes only by writing the shared MutableState
 * holders, so setting pageState, activeSnapshotIdState or detailDialogSnapshotIdState drives the
 * next recomposition. Line actions go through confirmLine and markLinePaid, which receive the
 * state holders along with the line, and are ignored while operatingState is true. The dialog
 * block runs after the page content on every pass, so it can appear over either page.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight

import com.talnovik.triptz.ui.theme.TriptzColors

import kotlinx.coroutines.CoroutineScope

/**
 * Used as a composable column-content lambda; the plain constructor values are fixed for each
 * instance, while the MutableState fields are read and written when the code runs.
 */
internal class TripSettlementScreenTripSettlementScreenClosure6(
    private val previewLinesForDisplay: List<TripSettlementLinePreview>,
    private val snapshotsForDisplay: List<TripSettlementSnapshotPreview>,
    private val activeSnapshot: TripSettlementSnapshotPreview?,
    private val myBillDetails: (TripSettlementSnapshotPreview) -> List<TripSettlementBillDetailPreview>,
    private val canOperateSettlement: Boolean,
    private val resolvedCurrentUserIdState: MutableState<String?>,
    private val updateDetailDialogState: (String, Boolean) -> Unit,
    private val tripRepository: TripRepository?,
    private val snapshotsState: MutableState<List<TripSettlementSnapshotPreview>?>,
    private val scope: CoroutineScope,
    private val trip: TripSummary,
    private val memberDisplayNamesState: MutableState<Map<String, String>>,
    private val previewLinesState: MutableState<List<TripSettlementLinePreview>?>,
    private val errorMessageState: MutableState<String?>,
    private val pageState: MutableState<TripSettlementPage>,
    private val activeSnapshotIdState: MutableState<String?>,
    private val detailDialogUiState: MutableState<TripSettlementBillDetailsUiState>,
    private val detailDialogSnapshotIdState: MutableState<String?>,
    private val operatingState: MutableState<Boolean>,
    private val isLoadingState: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // A null or blank message renders nothing; any other message is drawn as a bold small
        // label in the like color.
        if (!errorMessageState.value.isNullOrBlank()) {
            Text(
                text = errorMessageState.value ?: "AA 分账同步失败",
                color = TriptzColors.like,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // Any page other than Preview goes to the detail branch.
        if (pageState.value == TripSettlementPage.Preview) {
            // Remembered without keys, so the same lambda is kept across recompositions; it stores
            // the chosen id and then switches the page to Detail.
            val onOpenSnapshot = remember {
                { snapshotId: String ->
                    activeSnapshotIdState.value = snapshotId
                    pageState.value = TripSettlementPage.Detail
                }
            }
            TripSettlementPreviewContent(previewLinesForDisplay, snapshotsForDisplay, onOpenSnapshot)
        } else {
            // With no active snapshot, the detail page shows an empty state instead of detail
            // content.
            if (activeSnapshot == null) {
                TripSettlementEmptyState("暂无 AA 快照", "请先生成快照。")
            } else {
                // Recomputed on every pass through this branch by calling myBillDetails with the
                // current snapshot.
                val bills = myBillDetails(activeSnapshot)
                // The detail content only shows a spinner while this snapshot's bill details are loading
                val detailLoading = detailDialogUiState.value.loading &&
                    detailDialogSnapshotIdState.value == activeSnapshot.id
                // Keyed on the flag and on the state holder itself, not its value, so a changed
                // current user id alone does not rebuild this object.
                val canOperateLine = remember(canOperateSettlement, resolvedCurrentUserIdState) {
                    TripSettlementScreenTripSettlementScreenClosure6x2x1(canOperateSettlement, resolvedCurrentUserIdState)
                }
                // Setting the dialog target first makes the dialog block below render for this
                // snapshot; updateDetailDialogState then receives the same id with false.
                val onOpenBillDetails = remember(activeSnapshot, updateDetailDialogState) {
                    {
                        detailDialogSnapshotIdState.value = activeSnapshot.id
                        updateDetailDialogState(activeSnapshot.id, false)
                    }
                }
                // Taps are dropped while operatingState is true, so a second confirm does nothing
                // while an operation is marked as running.
                val onConfirmLine = remember(
                    tripRepository,
                    activeSnapshot,
                    snapshotsState,
                    snapshotsForDisplay,
                    scope,
                    trip,
                    memberDisplayNamesState,
                    previewLinesState,
                    resolvedCurrentUserIdState,
                    updateDetailDialogState
                ) {
                    { line: TripSettlementLinePreview ->
                        if (!operatingState.value) {
                            // confirmLine receives the scope, the snapshot data and the state
                            // holders, together with the tapped line.
                            confirmLine(
                                tripRepository,
                                scope,
                                activeSnapshot,
                                snapshotsForDisplay,
                                snapshotsState,
                                activeSnapshotIdState,
                                errorMessageState,
                                operatingState,
                                trip,
                                updateDetailDialogState,
                                memberDisplayNamesState,
                                previewLinesState,
                                resolvedCurrentUserIdState,
                                detailDialogSnapshotIdState,
                                isLoadingState,
                                detailDialogUiState,
                                line
                            )
                        }
                    }
                }
                // Uses the same guard and keys as onConfirmLine; only the function it calls
                // differs.
                val onMarkLinePaid = remember(
                    tripRepository,
                    activeSnapshot,
                    snapshotsState,
                    snapshotsForDisplay,
                    scope,
                    trip,
                    memberDisplayNamesState,
                    previewLinesState,
                    resolvedCurrentUserIdState,
                    updateDetailDialogState
                ) {
                    { line: TripSettlementLinePreview ->
                        if (!operatingState.value) {
                            markLinePaid(
                                tripRepository,
                                scope,
                                activeSnapshot,
                                snapshotsForDisplay,
                                snapshotsState,
                                activeSnapshotIdState,
                                errorMessageState,
                                operatingState,
                                trip,
                                updateDetailDialogState,
                                memberDisplayNamesState,
                                previewLinesState,
                                resolvedCurrentUserIdState,
                                detailDialogSnapshotIdState,
                                isLoadingState,
                                detailDialogUiState,
                                line
                            )
                        }
                    }
                }
                // All three callbacks are remembered, so they keep the same identity across passes
                // until one of their keys changes.
                TripSettlementDetailContent(
                    activeSnapshot,
                    bills,
                    detailLoading,
                    canOperateLine,
                    onOpenBillDetails,
                    onConfirmLine,
                    onMarkLinePaid
                )
            }
        }
        // Read once, so the check and the let block below use the same id on this pass.
        val detailDialogTargetSnapshotId = detailDialogSnapshotIdState.value
        detailDialogTargetSnapshotId?.let { snapshotId ->
            // The dialog is only shown while its snapshot is still listed
            val preview = snapshotsForDisplay.firstOrNull { it.id == snapshotId }
            // If the target snapshot is no longer listed, the state stays set, and the dialog
            // comes back if that snapshot is listed again.
            if (preview != null) {
                // Clearing the target id hides the dialog on the next pass, and resetting
                // detailDialogUiState replaces its details and loading flag with the defaults.
                val onDismiss = remember {
                    {
                        detailDialogSnapshotIdState.value = null
                        detailDialogUiState.value = TripSettlementBillDetailsUiState()
                    }
                }
                // Unlike the detail page, the dialog shows the loading flag without checking which
                // snapshot it belongs to.
                TripSettlementBillDetailsDialog(
                    detailDialogUiState.value.details,
                    detailDialogUiState.value.loading,
                    onDismiss
                )
            }
        }
    }
}
