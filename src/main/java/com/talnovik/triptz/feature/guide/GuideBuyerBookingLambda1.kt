/*
 * Provides one shared composable that draws the profile brand icon at 19dp in the secondary text
 * color, tagged as the buyer bookings center entry.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

internal object GuideBuyerBookingLambda1 {
    @JvmField
    val content: @Composable () -> Unit =
        @Composable {
            // A null contentDescription marks the icon as decorative for accessibility, and the
            // test tag lets UI tests find it.
            TriptzBrandIcon(
                icon = TriptzBrandIcons.Profile,
                contentDescription = null,
                modifier = Modifier
                    .size(19.dp)
                    .testTag("guide-buyer-bookings-center-entry"),
                tint = TriptzColors.TextSecondary,
            )
        }
}
