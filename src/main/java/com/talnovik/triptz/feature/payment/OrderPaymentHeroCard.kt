/*
 * Draws one card with a round status badge beside a text column. The badge picks its colours and
 * icon from whether the status text contains 失败 or 过期: for example 支付失败 switches it to the danger
 * colours and error icon, while 已支付 keeps the green check. The column stacks the status chip and
 * hint, the title, the body, a fixed summary heading and the caller's content.
 */
package com.talnovik.triptz.feature.payment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.feature.guide.GuideSectionTitleRow
import com.talnovik.triptz.feature.guide.GuideSurfaceCard
import com.talnovik.triptz.feature.guide.GuideTagChip
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

// Hero card that summarises an order's status, title and body text, with the order content beneath it.
@Composable
fun OrderPaymentHeroCard(
    status: String,
    statusHint: String,
    title: String,
    bodyText: String,
    content: @Composable () -> Unit
) {
    // Failed or expired statuses switch the badge to the danger palette.
    val failedPalette = status.contains("失败") || status.contains("过期")
    // GuideSurfaceCard supplies the card surface; everything here is a single row inside it.
    GuideSurfaceCard {
        // Top alignment keeps the badge level with the first line when the text column grows
        // taller than 48dp.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The badge background, icon and tint below all key off the same failedPalette flag,
            // so a new failure status only needs matching in that one check to recolour all three
            // together.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(if (failedPalette) Color(0xFFFEE2E2) else TriptzColors.brandGreenTint),
                contentAlignment = Alignment.Center
            ) {
                // No content description is given; the status text in the chip beside it already
                // states the outcome.
                TriptzBrandIcon(
                    if (failedPalette) TriptzBrandIcons.Error else TriptzBrandIcons.Check,
                    null,
                    tint = if (failedPalette) TriptzColors.danger else TriptzColors.brandGreen,
                    modifier = Modifier.size(24.dp)
                )
            }
            // Weight 1 gives this column whatever width is left after the 48dp badge and 12dp gap,
            // so long titles wrap instead of pushing the badge off the card.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chip and hint share a centre line and sit 8dp apart.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chip shows the raw status string, the same one tested for the failure
                    // palette.
                    GuideTagChip(status)
                    // The hint uses labelSmall in the tertiary colour, so it reads as secondary to
                    // the chip.
                    Text(statusHint, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textTertiary)
                }
                // Bold titleMedium marks the title as the main line of the column.
                Text(title, style = MaterialTheme.typography.titleMedium, color = TriptzColors.textPrimary, fontWeight = FontWeight.Bold)
                // The body uses bodySmall in the secondary colour with no line limit, so long text
                // makes the card taller.
                Text(bodyText, style = MaterialTheme.typography.bodySmall, color = TriptzColors.textSecondary)
                // The summary heading always shows, even when content emits nothing.
                GuideSectionTitleRow("订单摘要", null, null)
                // Caller content is placed inside this column, so it shares the 8dp spacing and
                // the indent past the badge.
                content()
            }
        }
    }
}
