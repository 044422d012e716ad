/*
 * Fixed dp sizes for screen padding, cards and the bottom bar.
 */
package com.talnovik.triptz.ui.theme

import androidx.compose.ui.unit.dp

object TriptzDimens {
    val screenHorizontalPadding = 16.dp
    val cardRadius = 16.dp
    /**
     * This space6 is 6dp, unlike Spacing.space6, which is 24dp.
     */
    val space6 = 6.dp

    // The publish button is lifted by bottomBarPublishLift above the top edge of the bar.
    val bottomBarVerticalPadding = 8.dp
    val bottomBarContainerHeight = 64.dp
    val bottomBarSurfaceHeight = 64.dp
    val bottomBarPublishLift = 18.dp
}
