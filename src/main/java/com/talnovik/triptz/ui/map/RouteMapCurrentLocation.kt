/*
 * Composition locals for the current location and its store, both null unless a provider supplies
 * a value; being static, a change recomposes everything below the provider.
 */
package com.talnovik.triptz.ui.map

import androidx.compose.runtime.staticCompositionLocalOf

import com.talnovik.triptz.core.location.RouteMapCurrentLocationStore
import com.talnovik.triptz.core.map.RouteCoordinate

val LocalRouteMapCurrentLocation = staticCompositionLocalOf<RouteCoordinate?> { null }

val LocalRouteMapCurrentLocationStore = staticCompositionLocalOf<RouteMapCurrentLocationStore?> { null }
