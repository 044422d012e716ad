/*
 * Draws a read-only preview row for one settlement line inside a rounded, translucent card. A
 * header shows the name and the net amount, and a second row shows the paid and share amounts.
 * Every amount goes through formatTripMoney, and only the net amount changes colour with its sign.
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
import com.talnovik.triptz.ui.theme.TriptzColors

// Draws one settlement preview row: the line's name, its net amount,
// and the paid and share amounts.
@Composable
internal fun TripSettlementPreviewLine(preview: TripSettlementLinePreview) {
    // Clip comes before background so the fill gets the rounded corners, and padding comes after
    // it so the fill also covers the padded area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(TriptzColors.backgroundPrimary.copy(alpha = 0.42f))
            .padding(14.dp)
            .testTag("trip-settlement-preview-line-${preview.id}"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Unlike the header in TripSettlementDetailLine, this header colours the net amount by its
        // sign.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name takes whatever width the net amount leaves and is cut to one line with an
            // ellipsis.
            Text(
                text = preview.name,
                modifier = Modifier.weight(1f),
                color = TriptzColors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            Text(
                text = "净额 ${formatTripMoney(preview.netAmount)}",
                color = if (preview.netAmount < -0.005) {
                    TriptzColors.favorite
                } else {
                    TriptzColors.brandGreenDark
                },
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
        // softWrap false together with maxLines 1 keeps each amount on one line, cutting it with
        // an ellipsis when its half of the row is too narrow.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row evenly between paid and share.
            Text(
                text = "已付 ${formatTripMoney(preview.paidAmount)}",
                modifier = Modifier.weight(1f),
                color = TriptzColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            // shareAmount is shown as given, and the net shown above is read from netAmount, not
            // computed here from paid minus share.
            Text(
                text = "应分 ${formatTripMoney(preview.shareAmount)}",
                modifier = Modifier.weight(1f),
                color = TriptzColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
