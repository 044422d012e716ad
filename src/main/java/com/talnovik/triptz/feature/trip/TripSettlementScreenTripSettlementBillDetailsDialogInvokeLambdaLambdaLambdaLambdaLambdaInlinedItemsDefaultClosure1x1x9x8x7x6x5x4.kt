/*
 * Renders one entry of a lazy list as a bill card: the class keeps the full list of bill detail
 * previews, and each call picks the preview at the given index and lays out a rounded, translucent
 * column. The column shows the subject, the payer and travel date, the bill total, the user's
 * share, and a remark row only when a remark exists.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors

// Card showing one bill of the current user's settlement details.
internal class TripSettlementScreenTripSettlementBillDetailsDialogInvokeLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1x1x9x8x7x6x5x4(
    private val items: List<TripSettlementBillDetailPreview>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, so this list must be the one whose size the lazy list
        // counts; otherwise the lookup throws IndexOutOfBoundsException.
        val billDetail = items[index]
        // Clipping comes before background so the tint gets the rounded corners, and padding comes
        // after it so the tinted area includes the inner spacing; for billId 42 the test tag reads
        // trip-settlement-my-bill-detail-42.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(TriptzColors.BackgroundPrimary.copy(alpha = 0.42f))
                .padding(12.dp)
                .testTag("trip-settlement-my-bill-detail-${billDetail.billId}"),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = billDetail.subject,
                style = MaterialTheme.typography.titleSmall,
                color = TriptzColors.TextPrimary,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "支付人 ${billDetail.payer} · ${billDetail.travelDate}",
                style = MaterialTheme.typography.bodySmall,
                color = TriptzColors.TextSecondary
            )
            // Both amounts go through formatTripMoney, so the total and the share below are
            // formatted the same way.
            Text(
                text = "账单金额 ${formatTripMoney(billDetail.totalAmount)}",
                style = MaterialTheme.typography.bodySmall,
                color = TriptzColors.TextSecondary
            )
            // The share line uses the brand green and semibold weight, setting it apart from the
            // grey lines above.
            Text(
                text = "我应分 ${formatTripMoney(billDetail.shareAmount)}",
                style = MaterialTheme.typography.labelMedium,
                color = TriptzColors.BrandGreenDark,
                fontWeight = FontWeight.SemiBold
            )
            // let runs only for a non-null remark, so a null remark adds no row and no icon.
            billDetail.remark?.let { remark ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // A null contentDescription makes the notes icon decorative, so accessibility
                    // services skip it and only the remark text is read.
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.Notes,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = TriptzColors.TextTertiary
                    )
                    Text(
                        text = remark,
                        style = MaterialTheme.typography.bodySmall,
                        color = TriptzColors.TextTertiary
                    )
                }
            }
        }
    }
}
