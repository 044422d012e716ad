/*
 * Two pieces for the trip list. The first is a bordered, lightly elevated card shell that arranges
 * caller content in a padded column. The second is a section that puts a heading over one focus
 * trip, then draws its card and the cards of a further list. Every card passes its own trip to
 * onSelect when tapped.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors
import com.talnovik.triptz.ui.theme.TriptzDimens

/**
 * The corner radius is the shared card radius plus 4.dp, and the border uses the light border
 * colour at 56% alpha.
 */
@Composable
internal fun TripTrayShell(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("trip-tray-shell"),
        shape = RoundedCornerShape(TriptzDimens.cardRadius + 4.dp),
        color = TriptzColors.backgroundPrimary,
        tonalElevation = 1.dp,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, TriptzColors.borderLight.copy(alpha = 0.56f)),
    ) {
        // Both the 16.dp inset and the 14.dp gap between children apply to every caller's content,
        // so callers should not add their own outer padding or spacing.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * The section emits its header and cards straight into the caller's layout, with no container of
 * its own, so the caller decides how they are arranged and spaced.
 */
@Composable
internal fun TripDataSection(
    summary: TripSummary,
    list: List<TripSummary>,
    onSelect: (TripSummary) -> Unit,
) {
    // The heading is a fixed label and is shown even when list is empty.
    Text(
        text = "焦点行程",
        color = TriptzColors.textPrimary,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
    )
    // The tag follows the "trip-card-<id>" pattern, so tests can target a card by trip id
    // regardless of its position.
    TripCard(
        trip = summary,
        onClick = { onSelect(summary) },
        modifier = Modifier.testTag("trip-card-${summary.id}"),
    )

    // The focus trip is drawn above separately, so if list also contains summary it appears twice,
    // and both cards share the same "trip-card-<id>" test tag.
    list.forEach { trip ->
        TripCard(
            trip = trip,
            onClick = { onSelect(trip) },
            modifier = Modifier.testTag("trip-card-${trip.id}"),
        )
    }
}
