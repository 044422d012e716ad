/*
 * Maps a route preview to its id; the object keeps no state between calls.
 */
package com.talnovik.triptz.feature.home

import com.talnovik.triptz.feature.route.RoutePreview

internal object HomeScreenHomeScreenClosure26x1x1x1 : (RoutePreview) -> String {
    override fun invoke(route: RoutePreview): String {
        return route.id
    }
}
