package com.talnovik.triptz.ui.app

import com.talnovik.triptz.feature.route.RoutePreview
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * An empty owned route carrying only the id, shown by the editor until the route's editor loads.
 */
internal fun String.routeEditorPlaceholder(): RoutePreview =
    RoutePreview(
        id = this,
        title = "",
        subtitle = "",
        regionName = "",
        description = "",
        daysText = "",
        locationText = "",
        distanceText = "",
        savedText = "",
        ratingText = "",
        tags = emptyList(),
        days = emptyList(),
        coverStart = TriptzColors.brandGreenTint,
        coverEnd = TriptzColors.backgroundSecondary,
        tall = false,
        isOwner = true,
    )
