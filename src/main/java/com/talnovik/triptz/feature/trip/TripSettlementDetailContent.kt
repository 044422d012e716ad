/*
 * Renders the body of a trip settlement detail page from preview data: the snapshot summary, a
 * tappable card that leads to my bill details, and a card of member settlement lines. It keeps no
 * state. The loading flag, the bill detail list and the per-line permission check all come from
 * the caller, and every tap is reported back through the callbacks.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Shows the snapshot summary, an entry row for my bill details, and one confirmation row per
 * member line. All actions are passed to the caller.
 */
@Composable
internal fun TripSettlementDetailContent(
    snapshot: TripSettlementSnapshotPreview,
    myBillDetails: List<TripSettlementBillDetailPreview>,
    myBillDetailsLoading: Boolean,
    canOperateLine: (TripSettlementLinePreview) -> Boolean,
    onOpenMyBillDetails: () -> Unit,
    onConfirmLine: (TripSettlementLinePreview) -> Unit,
    onMarkLinePaid: (TripSettlementLinePreview) -> Unit
) {
    // The three pieces are emitted as siblings with no wrapping layout, so whichever column calls
    // this function decides how they are placed and spaced.
    TripSettlementSnapshotRow(snapshot)
    // The entry row stays tappable while details are loading or empty. Guarding against that is
    // left to onOpenMyBillDetails.
    TripPanelCard(title = "我的账单明细") {
        // Clip comes before background and clickable so the fill and the touch ripple follow the
        // rounded corners. Padding comes after clickable, so the padded area is tappable too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(TriptzColors.backgroundPrimary.copy(alpha = 0.46f))
                .clickable(onClick = onOpenMyBillDetails)
                .padding(14.dp)
                .testTag("trip-settlement-open-my-bill-details"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description because the text beside it carries the meaning.
            TriptzBrandIcon(TriptzBrandIcons.SplitBill, null, modifier = Modifier.size(20.dp), tint = TriptzColors.brandGreen)
            // The weight makes this column take the leftover width, which keeps the chevron at the
            // end of the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // For example, with loading false and three details, the line under this title
                // reads "3 笔账单可查看".
                Text("查看我的分账明细", color = TriptzColors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                // Loading is checked before emptiness, so an empty list during a sync shows the
                // syncing text instead of the no-details message.
                Text(
                    if (myBillDetailsLoading) "正在同步账单明细" else if (myBillDetails.isEmpty()) "当前快照下暂无我的账单明细" else "${myBillDetails.size} 笔账单可查看",
                    color = TriptzColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The trailing chevron is decorative and, like the leading icon, has no content
            // description.
            TriptzBrandIcon(TriptzBrandIcons.ChevronRight, null, modifier = Modifier.size(17.dp), tint = TriptzColors.textTertiary)
        }
    }
    // Lines are shown in the order of snapshot.lines. An empty list leaves a card with only its
    // title.
    TripPanelCard(title = "成员确认") {
        // canOperateLine is asked again for each line on every recomposition. The same confirm and
        // mark-paid callbacks are shared by all lines and receive the line they act on.
        snapshot.lines.forEach { line ->
            TripSettlementDetailLine(
                preview = line,
                showActions = canOperateLine(line),
                onConfirm = onConfirmLine,
                onMarkPaid = onMarkLinePaid
            )
        }
    }
}
