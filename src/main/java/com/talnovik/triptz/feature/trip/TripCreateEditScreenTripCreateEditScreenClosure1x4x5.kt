/*
 * Draws the destination row of the trip form: a full-width, rounded, bordered card with a pin
 * icon, the region label and a chevron. Tapping only sets showRegionPickerState to true, and
 * whoever observes that holder reacts to it. The label falls back from full name to short name to
 * a fixed placeholder. The text colour depends only on whether a region code is set.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

internal class TripCreateEditScreenTripCreateEditScreenClosure1x4x5(
    private val showRegionPickerState: MutableState<Boolean>,
    private val regionFullNameState: MutableState<String?>,
    private val regionNameState: MutableState<String?>,
    private val regionCodeState: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Modifier order matters here. Because clickable comes before clip, its press indication
        // is not clipped to the rounded corners. Padding comes last so it insets the row content
        // inside the border.
        val modifier = Modifier
                .fillMaxWidth()
                .clickable { showRegionPickerState.value = true }
                .clip(RoundedCornerShape(16.dp))
                .background(TriptzColors.backgroundPrimary)
                .border(
                    width = 1.dp,
                    color = TriptzColors.borderLight.copy(alpha = 0.72f),
                    shape = RoundedCornerShape(16.dp)
                )
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .testTag("trip-create-destination")
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TriptzBrandIcon(
                icon = TriptzBrandIcons.Pin,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = TriptzColors.accentGreen
            )
            // Example: if the full name is null and the short name is "X", the row shows "X". If
            // both are null, it shows the placeholder.
            val tripFormDestinationText = regionFullNameState.value
                    ?: regionNameState.value
                    ?: "\u9009\u62e9\u5730\u533a"
            // The colour is keyed on the code, not on the displayed name. A name shown without a
            // code therefore still uses the secondary colour.
            val tripFormDestinationColor = if (regionCodeState.value != null) {
                TriptzColors.textPrimary
            } else {
                TriptzColors.textSecondary
            }
            // weight(1.0f) from the Row scope gives the text the width left between the two icons.
            // With maxLines = 1 and ellipsis, a long name cannot push the chevron out of the row.
            Text(
                text = tripFormDestinationText,
                modifier = Modifier.weight(1.0f),
                color = tripFormDestinationColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium
            )
            TriptzBrandIcon(
                icon = TriptzBrandIcons.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = TriptzColors.textTertiary
            )
        }
    }
}
