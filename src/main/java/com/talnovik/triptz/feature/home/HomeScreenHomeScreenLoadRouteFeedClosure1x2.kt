/*
 * Returns a route preview's id string, for use as a key selector.
 */
package com.talnovik.triptz.feature.home

import com.talnovik.triptz.feature.route.RoutePreview

internal object HomeScreenHomeScreenLoadRouteFeedClosure1x2 : (RoutePreview) -> String {
    override fun invoke(preview: RoutePreview): String = preview.id
}
