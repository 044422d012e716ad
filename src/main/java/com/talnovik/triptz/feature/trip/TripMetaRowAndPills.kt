/*
 * Every text here is limited to one line with an ellipsis. Both pills share a 999.dp capsule shape
 * with 8.dp by 3.dp padding, so they line up evenly when placed side by side.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIcon
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors

// Small composables drawing a metadata row with an icon and text, a status pill,
// and a member-count pill.
@Composable
internal fun TripMetaRow(
    icon: TriptzIconSource,
    text: String,
) {
    // The icon has a null content description, so accessibility services read only the text beside
    // it.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TriptzIcon(
            source = icon,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = TriptzColors.textTertiary,
        )
        // Long text is cut with an ellipsis instead of wrapping the row onto a second line.
        Text(
            text = text,
            color = TriptzColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Title, text colour and background all come from the TripStatus value, so each status must define
 * all three to display.
 */
@Composable
internal fun TripStatusPill(status: TripStatus) {
    Text(
        text = status.title,
        color = status.color,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(status.background)
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

@Composable
internal fun TripMemberPill(count: Int) {
    // Clip, then background, then padding: the tint takes the capsule shape and the padding stays
    // inside it.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(TriptzColors.backgroundTertiary)
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        // The members icon is 13.dp, one step smaller than the 14.dp icons in TripMetaRow.
        TriptzBrandIcon(
            icon = TriptzBrandIcons.Members,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = TriptzColors.textSecondary,
        )
        // The count is shown as given with no pluralisation or bounds check, so zero or negative
        // values render literally.
        Text(
            text = "$count 人",
            color = TriptzColors.textSecondary,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
