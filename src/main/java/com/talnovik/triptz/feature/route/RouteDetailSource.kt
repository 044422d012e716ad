package com.talnovik.triptz.feature.route

/** Where the route shown on the detail screen comes from. */
public sealed interface RouteDetailSource {
    /**
     * A public route, identified by its slug.
     */
    public data class Public(val slug: String) : RouteDetailSource

    /**
     * A route owned by the user, identified by its id.
     */
    public data class Owned(val id: String) : RouteDetailSource
}
