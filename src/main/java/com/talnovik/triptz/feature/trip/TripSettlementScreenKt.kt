/*
 * Draws the small building blocks of the trip settlement screen and converts settlement data into
 * the preview models those screens show. One composable draws a status pill and another a tinted
 * operation button. A third opens a dialog that hands the bill details and loading flag to
 * TripSettlementBillDetailsBody. The mappers keep amounts as they are and resolve display names
 * through toTripSettlementDisplayName. Only stored line items bring their own id, confirmed and
 * paid flags and settlement id; preview lines reuse the user id and start unconfirmed and unpaid.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.talnovik.triptz.ui.brand.TriptzIcon
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Highlighted pills use dark green text on the green tint; the rest use the favorite color on a
 * pale warm fill. The 999.dp corner is far larger than the pill's height, so the ends come out
 * fully round. Long text stays on one line and ends in an ellipsis.
 */
@Composable
internal fun TripSettlementStatePill(
    text: String,
    highlighted: Boolean
) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = if (highlighted) TriptzColors.brandGreenDark else TriptzColors.favorite,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(
                if (highlighted) TriptzColors.brandGreenTint else Color(0xFFFFF7ED)
            )
            .padding(
                horizontal = 10.dp,
                vertical = 6.dp
            )
    )
}

@Composable
internal fun TripSettlementOperationButton(
    label: String,
    icon: TriptzIconSource,
    tag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, so any size or weight it sets applies to the whole
    // button. Clip runs before background and clickable, which keeps both the fill and the touch
    // ripple inside the rounded shape. Padding comes after clickable, so the padded area also
    // takes taps. The test tag lets UI tests find the button.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(TriptzColors.brandGreenTint)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp)
            .testTag(tag),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the label next to it already names the
        // action.
        TriptzIcon(
            source = icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = TriptzColors.brandGreen
        )
        Spacer(Modifier.size(6.dp))
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = TriptzColors.brandGreenDark,
            fontWeight = FontWeight.SemiBold
        )
    }
}

// Preview lines carry no line id of their own, so the user id stands in for it.
internal fun TravelTripSettlementPreviewLine.toTripSettlementLinePreview(
    memberDisplayNames: Map<String, String>
): TripSettlementLinePreview = TripSettlementLinePreview(
    id = userId,
    userId = userId,
    name = memberDisplayNames[userId].toTripSettlementDisplayName(userId),
    paidAmount = paidAmount,
    shareAmount = shareAmount,
    netAmount = netAmount,
    confirmed = false,
    paid = false
)

/**
 * Each line gets this snapshot's own id as its settlement id, so a line can be traced back to its
 * snapshot. The status is turned into display text at the same time.
 */
internal fun TravelTripSettlementItem.toTripSettlementSnapshotPreview(): TripSettlementSnapshotPreview =
    TripSettlementSnapshotPreview(
        id = id,
        name = name,
        status = status.toTripSettlementStatusText(),
        lines = lines.map { line -> line.toTripSettlementLinePreview(id) },
        billShares = billShares
    )

@Composable
internal fun TripSettlementBillDetailsDialog(
    details: List<TripSettlementBillDetailPreview>,
    loading: Boolean,
    onDismiss: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        BoxWithConstraints {
            // The card fills the dialog apart from 16.dp side margins and 28.dp top and bottom
            // margins. The body draws both the loading state and the detail list.
            Card(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        horizontal = 16.dp,
                        vertical = 28.dp
                    ),
                shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    TripSettlementBillDetailsBody(
                        onDismiss = onDismiss,
                        loading = loading,
                        details = details
                    )
                }
            }
        }
    }
}

/**
 * Unlike the preview-line mapper, this keeps the line's own id and its confirmed and paid flags.
 * It also records which settlement the line belongs to.
 */
internal fun TravelTripSettlementLineItem.toTripSettlementLinePreview(
    settlementId: String
): TripSettlementLinePreview = TripSettlementLinePreview(
    id = id,
    userId = userId,
    name = displayName.toTripSettlementDisplayName(userId),
    paidAmount = paidAmount,
    shareAmount = shareAmount,
    netAmount = netAmount,
    confirmed = isConfirmed,
    paid = isPaid,
    settlementId = settlementId
)
