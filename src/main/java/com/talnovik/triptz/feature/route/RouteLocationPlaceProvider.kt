/*
 * Enumerates the place-search backends the route picker helpers can choose.
 */
package com.talnovik.triptz.feature.route

enum class RouteLocationPlaceProvider {
    Gateway,
    Tianditu,
    NotConfigured,
}
