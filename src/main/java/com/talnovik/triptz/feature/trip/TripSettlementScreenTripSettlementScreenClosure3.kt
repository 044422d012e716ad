/*
 * Renders the settlement screen's floating generate button as a composable lambda object and
 * forwards the screen's state holders to generateSnapshot when it is tapped. The preview lines and
 * snapshot list are plain values fixed when the object is built. The MutableState fields are
 * handed over as holders, so generateSnapshot can read and update the live screen state. The
 * single operating flag drives the button's label, enabled state and spinner together.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Floating button that generates an AA settlement snapshot.
internal class TripSettlementScreenTripSettlementScreenClosure3(
    private val previewLinesForDisplay: List<TripSettlementLinePreview>,
    private val tripRepository: TripRepository?,
    private val snapshotsForDisplay: List<TripSettlementSnapshotPreview>,
    private val snapshots: MutableState<List<TripSettlementSnapshotPreview>?>,
    private val scope: CoroutineScope,
    private val trip: TripSummary,
    private val memberDisplayNames: MutableState<Map<String, String>>,
    private val previewLines: MutableState<List<TripSettlementLinePreview>?>,
    private val resolvedCurrentUserId: MutableState<String?>,
    private val updateDetailDialogState: (String, Boolean) -> Unit,
    private val operating: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val activeSnapshotId: MutableState<String?>,
    private val page: MutableState<TripSettlementPage>,
    private val detailDialogSnapshotId: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val detailDialogState: MutableState<TripSettlementBillDetailsUiState>,
) : @Composable () -> Unit {
    /**
     * Reading operating.value during composition subscribes this button to that state, so Compose
     * redraws it whenever the flag changes.
     */
    @Composable
    override fun invoke() {
        // While operating is true the button is disabled and shows its loading look, which blocks
        // repeat taps during a run. The lines and snapshots arguments are the values captured at
        // construction, not fresh reads of previewLines or snapshots.
        TripFloatingCTA(
            text = if (operating.value) "生成中" else "生成 AA 快照",
            testTag = "trip-settlement-generate",
            enabled = !operating.value,
            loading = operating.value,
            onClick = {
                generateSnapshot(
                    lines = previewLinesForDisplay,
                    repository = tripRepository,
                    scope = scope,
                    errorMessage = errorMessage,
                    snapshots = snapshotsForDisplay,
                    snapshotsState = snapshots,
                    activeSnapshotId = activeSnapshotId,
                    page = page,
                    operating = operating,
                    summary = trip,
                    updateDetailDialogState = updateDetailDialogState,
                    memberDisplayNames = memberDisplayNames,
                    previewLines = previewLines,
                    resolvedCurrentUserId = resolvedCurrentUserId,
                    detailDialogSnapshotId = detailDialogSnapshotId,
                    isLoading = isLoading,
                    detailDialogState = detailDialogState,
                )
            },
        )
    }
}
