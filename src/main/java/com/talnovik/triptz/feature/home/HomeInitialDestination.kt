/*
 * Each constant names a route or content screen that the home tab can be asked to start on.
 */
package com.talnovik.triptz.feature.home

/**
 * Screen the home tab opens directly at start, used by the UI test shell.
 */
enum class HomeInitialDestination {
    RouteOverview,
    RoutePlanning,
    RoutePlanningPublic,
    PgcDetail,
    UgcDetail,
}
