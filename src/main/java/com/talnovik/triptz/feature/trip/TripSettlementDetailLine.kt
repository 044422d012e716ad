/*
 * Renders one settlement line as a rounded, tinted card with up to three stacked rows: the name
 * and net amount, two state pills, and an optional row of action buttons. The composable holds no
 * state of its own. The buttons hand the whole preview back through onConfirm or onMarkPaid. The
 * card changes after a click only when the caller supplies a new preview with updated confirmed or
 * paid flags. Test tags combine fixed prefixes with preview.id, so every line and button can be
 * found on its own.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors

// Detail line for one settlement entry: its name, net amount, state pills and,
// when actions are shown, the confirm and mark-paid buttons.
@Composable
internal fun TripSettlementDetailLine(
    preview: TripSettlementLinePreview,
    showActions: Boolean,
    onConfirm: (TripSettlementLinePreview) -> Unit,
    onMarkPaid: (TripSettlementLinePreview) -> Unit,
) {
    // Modifier order matters here. Clipping before the background rounds the tinted fill, and
    // padding after it keeps the inset inside the tinted area. The id in the tag keeps each line
    // distinct for tests.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(TriptzColors.backgroundPrimary.copy(alpha = 0.42f))
                .padding(14.dp)
                .testTag("trip-settlement-detail-line-${preview.id}"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weighted children are measured after unweighted ones, so the name only gets the
            // width the amount leaves over. A long name ellipsizes while the amount stays whole.
            Text(
                text = preview.name,
                modifier = Modifier.weight(1f),
                color = TriptzColors.textPrimary,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall,
            )
            // The amount is always drawn in dark brand green, whatever the sign of netAmount,
            // while the preview line colours negative amounts differently. It has no weight, so it
            // is measured first and keeps its full width.
            Text(
                text = "净额 ${formatTripMoney(preview.netAmount)}",
                color = TriptzColors.brandGreenDark,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Each pill takes its wording and its second argument from the same flag. The confirmed
        // pill reads "已确认" when preview.confirmed is true and "待确认" otherwise. The paid pill works
        // the same way with "已支付" and "待支付".
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TripSettlementStatePill(
                if (preview.confirmed) "已确认" else "待确认",
                preview.confirmed,
            )
            TripSettlementStatePill(
                if (preview.paid) "已支付" else "待支付",
                preview.paid,
            )
        }
        // If the entry is both confirmed and paid, this row is still added but holds no buttons.
        if (showActions) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons carry weight 1f. When both show, they split the row equally; when
                // only one shows, it fills the row.
                if (!preview.confirmed) {
                    // The click lambda passes the preview captured in this composition, so the
                    // caller receives the line as it was drawn. The button stays until a new
                    // preview with confirmed set arrives.
                    TripSettlementOperationButton(
                        label = "确认分账",
                        icon = TriptzIconSource.Brand(TriptzBrandIcons.Check),
                        tag = "trip-settlement-confirm-${preview.id}",
                        onClick = { onConfirm(preview) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // This is independent of the confirmed state, so an unconfirmed entry can still be
                // marked paid.
                if (!preview.paid) {
                    // The tag joins a fixed prefix with preview.id, so a test can pick the paid
                    // button of one line, e.g. "trip-settlement-paid-7" for id 7.
                    TripSettlementOperationButton(
                        label = "标记已支付",
                        icon = TriptzIconSource.Brand(TriptzBrandIcons.Card),
                        tag = "trip-settlement-paid-${preview.id}",
                        onClick = { onMarkPaid(preview) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
