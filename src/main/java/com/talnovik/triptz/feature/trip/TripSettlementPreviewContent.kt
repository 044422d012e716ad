/*
 * Decides whether the viewer may act on a line, and lays out the preview page as a totals card,
 * one row per line, then a history card of snapshot rows. The composable emits these parts one
 * after another without a container of its own, so the caller's layout arranges them.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Permission check for a settlement line, and the preview content with its
// current-bill and snapshot panels.

// A line can be operated on only by its own user, and only while it is not both confirmed and paid.
internal fun canOperateLine(enabled: Boolean, state: MutableState<String?>, line: TripSettlementLinePreview): Boolean =
    enabled && line.userId == state.value && (!line.confirmed || !line.paid)

/**
 * Shows the bill summary, one entry per line, then snapshot history.
 */
@Composable
internal fun TripSettlementPreviewContent(
    lines: List<TripSettlementLinePreview>,
    snapshots: List<TripSettlementSnapshotPreview>,
    onOpenDetail: (String) -> Unit
) {
    // The total sums each line's paidAmount, so an empty list shows zero; lines paid 120 and 80
    // give 200.
    val totalSpent = lines.sumOf { it.paidAmount }
    TripPanelCard(title = "当前分账") {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Equal weights split the row width evenly between the two tiles.
            TripMetricTile(label = "总支出", value = formatTripMoney(totalSpent), caption = "当前账单", modifier = Modifier.weight(1f))
            TripMetricTile(label = "成员数", value = lines.size.toString(), caption = "参与分摊", modifier = Modifier.weight(1f))
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Preview rows take no callbacks, so they are display only. Line actions go through
        // TripSettlementDetailLine instead.
        lines.forEach { TripSettlementPreviewLine(it) }
    }
    // An empty snapshot list leaves this card with no rows under its title.
    TripPanelCard(title = "历史快照") {
        // Each row passes only its own snapshot id to onOpenDetail.
        snapshots.forEach { snapshot -> TripSettlementSnapshotRow(snapshot, onClick = { onOpenDetail(snapshot.id) }) }
    }
}
