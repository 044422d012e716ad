/*
 * Draws a padded column of fixed-height rounded blocks, one per requested row. The test tag and
 * content description sit on the column, so tests and accessibility services find the loading area
 * as a whole.
 */
package com.talnovik.triptz.feature.payment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors

/** A column of [count] placeholder rows shown while a page loads. */
@Composable
internal fun TriptzLoadingList(
    modifier: Modifier = Modifier,
    count: Int,
    topContentTestTag: String,
    topContentSemantics: String,
) {
    // Tagging the column rather than each row makes the whole placeholder one addressable node.
    Column(
        modifier = modifier
            .padding(16.dp)
            .testTag(topContentTestTag)
            .semantics { contentDescription = topContentSemantics },
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // repeat runs zero times for a count of zero or less, leaving only the padded empty
        // column.
        repeat(count) {
            // Each row is 72 dp high and fills the width, spaced 12 dp apart by the column's
            // arrangement.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .background(TriptzColors.backgroundPrimary, RoundedCornerShape(20.dp)),
            )
        }
    }
}
