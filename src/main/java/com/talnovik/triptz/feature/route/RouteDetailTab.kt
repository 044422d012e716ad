package com.talnovik.triptz.feature.route

/** Route detail secondary tabs. */
public enum class RouteDetailTab {
    /**
     * Secondary tab showing the route overview.
     */
    Overview,
    Planning,
}
