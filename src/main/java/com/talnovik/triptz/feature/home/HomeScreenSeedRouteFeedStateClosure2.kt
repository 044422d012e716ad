/*
 * Maps a route preview to its id string as a key.
 */
package com.talnovik.triptz.feature.home

import com.talnovik.triptz.feature.route.RoutePreview

internal object HomeScreenSeedRouteFeedStateClosure2 : (RoutePreview) -> String {
    override fun invoke(preview: RoutePreview): String = preview.id
}
