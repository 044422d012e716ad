/*
 * Three resolved map providers: Tianditu, MapLibre, and a separate Unavailable case.
 */
package com.talnovik.triptz.ui.map

enum class RouteMapResolvedProvider {
    Tianditu,
    MapLibre,
    Unavailable,
}
