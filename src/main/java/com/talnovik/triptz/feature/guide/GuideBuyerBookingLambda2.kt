/*
 * Provides one shared composable holding only an empty 1dp box.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object GuideBuyerBookingLambda2 {
    @JvmField
    val content: @Composable () -> Unit =
        @Composable {
            // It has no children, so it only fills a minimal slot.
            Box(modifier = Modifier.size(1.dp))
        }
}
