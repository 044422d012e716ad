/*
 * Renders a small pill-shaped chip that shows a route location's type label with a matching icon.
 * The composable reads the preview's color hex and icon key and turns each into a Compose color
 * and an icon source through the two private helpers below. One derived color tints the icon, the
 * text and a faint background, so an unreadable hex changes all three together.
 */
package com.talnovik.triptz.feature.route

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Park
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIcon
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors
import java.util.Locale

@Composable
internal fun RouteLocationTypeChip(
    location: RouteLocationPreview,
    modifier: Modifier = Modifier,
) {
    val color = routeLocationTypeColor(location.locationTypeColorHex)
    // The 999.dp corner radius is larger than half the chip's height, so the ends round into full
    // semicircles.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null because the type text beside the icon already names the
        // location type.
        TriptzIcon(routeLocationTypeIcon(location.locationTypeIconKey), null, tint = color, modifier = Modifier.size(13.dp))
        // Long type names stay on one line and end in an ellipsis instead of making the chip
        // taller.
        Text(
            location.type,
            style = MaterialTheme.typography.labelSmall,
            color = color,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Falls back to the brand green when the hex value is missing or can't be parsed.
private fun routeLocationTypeColor(colorHex: String?): Color =
    runCatching { Color(AndroidColor.parseColor(colorHex.orEmpty())) }.getOrDefault(TriptzColors.brandGreen)

/**
 * Keys are lowercased with Locale.ROOT, so "Museum" maps to the landmark icon whatever the device
 * locale is; a null or unknown key falls through to the pin icon.
 */
private fun routeLocationTypeIcon(iconKey: String?): TriptzIconSource =
    when (iconKey?.lowercase(Locale.ROOT)) {
        "restaurant", "dining", "food" -> TriptzIconSource.Brand(TriptzBrandIcons.Food)
        "landmark", "museum", "scenic", "culture" -> TriptzIconSource.Material(Icons.Outlined.AccountBalance)
        "traffic", "transport" -> TriptzIconSource.Brand(TriptzBrandIcons.Transport)
        "nature", "park" -> TriptzIconSource.Material(Icons.Outlined.Park)
        "shopping", "shop" -> TriptzIconSource.Material(Icons.Outlined.Storefront)
        "stay", "hotel" -> TriptzIconSource.Brand(TriptzBrandIcons.Hotel)
        else -> TriptzIconSource.Brand(TriptzBrandIcons.Pin)
    }
