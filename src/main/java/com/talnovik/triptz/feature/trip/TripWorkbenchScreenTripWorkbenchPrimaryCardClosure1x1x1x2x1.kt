/*
 * Renders the trip introduction as secondary small body text, capped at four lines with an
 * ellipsis. It takes a `ColumnScope` so it can fill a column-scoped card slot. The scope itself is
 * never used.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.talnovik.triptz.ui.theme.TriptzColors

/** 旅行卡片中的简短介绍区。 */
internal class TripWorkbenchScreenTripWorkbenchPrimaryCardClosure1x1x1x2x1(
    private val introduction: String,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(tripPanelCard: ColumnScope) {
        // An empty `introduction` still produces a `Text`, which takes no visible lines.
        Text(
            text = introduction,
            style = MaterialTheme.typography.bodySmall,
            color = TriptzColors.textSecondary,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
