/*
 * Shows an error message beside a pill-shaped retry button in one row. Tapping the button calls
 * onRetry, and the caller supplies both the message and the retry work.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.theme.TriptzColors

@Composable
fun ColumnScope.GuideCenterHomeErrorCard(
    errorMessage: String,
    onRetry: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the message all the width the button leaves, so long text wraps instead
        // of pushing the button out of the row.
        Text(
            errorMessage,
            modifier = Modifier.weight(1f),
            color = TriptzColors.like,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
        // Clip comes before clickable and background so the ripple and the tint follow the pill
        // shape. A 999.dp radius is more than half the height, which gives fully round ends.
        // Padding comes last so it enlarges the tinted, clickable area around the label.
        Text(
            "重试",
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .clickable(onClick = onRetry)
                .background(TriptzColors.brandGreenTint)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            color = TriptzColors.brandGreenDark,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
