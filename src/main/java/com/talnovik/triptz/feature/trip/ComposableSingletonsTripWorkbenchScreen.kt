/*
 * Holds one shared composable lambda that shows a fixed escaped note in small, secondary-colored
 * text.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.talnovik.triptz.ui.theme.TriptzColors

object `ComposableSingletons$TripWorkbenchScreenKt` {
    /**
     * Because the receiver is ColumnScope, callers must invoke this within a column's content
     * block.
     */
    internal val lambda_1: @Composable ColumnScope.() -> Unit = {
        Text(
            "\u5f53\u524d\u4ec5\u652f\u6301\u67e5\u770b\u3002",
            style = MaterialTheme.typography.bodySmall,
            color = TriptzColors.textSecondary
        )
    }
}
