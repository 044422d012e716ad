/*
 * Renders one payment option as a rounded card whose fill, border and trailing check mark all
 * follow the selected flag. The row keeps no state, so the caller owns selection and must pass a
 * new flag to change it.
 */
package com.talnovik.triptz.feature.payment

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import com.talnovik.triptz.feature.order.OrderPaymentProviderPreview
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Provider row shown in the order cashier: card icon, provider name and scene line,
 * with a check mark when the provider is selected.
 */
@Composable
fun OrderPaymentProviderRow(
    provider: OrderPaymentProviderPreview,
    selected: Boolean,
) {
    // Clip comes before background so the fill gets rounded corners, and the border reuses the
    // same 18dp shape. Padding follows the border, so the 14dp inset sits inside the outline. The
    // test tag is built from provider.id, so two providers with one id share a tag.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(
                if (selected) TriptzColors.brandGreenTint else TriptzColors.backgroundTertiary,
            )
            .border(
                width = 1.dp,
                color = if (selected) TriptzColors.brandGreen else TriptzColors.borderLight,
                shape = RoundedCornerShape(18.dp),
            )
            .padding(14.dp)
            .testTag("order-cashier-provider-${provider.id}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 38dp circle around a 19dp icon leaves about 9.5dp on each side. A null content
        // description makes screen readers skip the icon, and the name text carries the meaning.
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(TriptzColors.backgroundPrimary),
            contentAlignment = Alignment.Center,
        ) {
            TriptzBrandIcon(
                icon = TriptzBrandIcons.Card,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = TriptzColors.brandGreen,
            )
        }
        // weight(1f) gives the text whatever width is left after the icon circle, the spacing and
        // any check mark, which keeps the check pinned to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = provider.name,
                style = MaterialTheme.typography.labelLarge,
                color = TriptzColors.textPrimary,
                fontWeight = FontWeight.Bold,
            )
            // Scene and channel are joined by a middle dot, so "App" and "Card" show as "App ·
            // Card". One line with an ellipsis keeps long values from making the row taller.
            Text(
                text = "${provider.sceneText} · ${provider.channelText}",
                style = MaterialTheme.typography.bodySmall,
                color = TriptzColors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // When the row is not selected nothing is drawn here. The column then gains the 20dp icon
        // width plus the 12dp gap.
        if (selected) {
            TriptzBrandIcon(
                icon = TriptzBrandIcons.Check,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = TriptzColors.brandGreen,
            )
        }
    }
}
