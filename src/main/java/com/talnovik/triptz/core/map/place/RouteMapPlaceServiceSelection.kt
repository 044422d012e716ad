package com.talnovik.triptz.core.map.place

import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import com.talnovik.triptz.feature.config.normalizedForAndroid

/**
 * Returns the gateway service only when the runtime config is usable
 * for both the active scene and the runtime search coordinate reference.
 */
fun selectGatewayPlaceService(
    routeMapConfig: RouteMapRuntimeConfig,
    sceneCoordinates: Collection<RouteCoordinate>,
    gatewayService: RouteMapPlaceService?,
): RouteMapPlaceService? {
    // Normalize first so every check below reads the Android-adjusted config rather than the raw
    // one.
    val config = routeMapConfig.normalizedForAndroid()
    val mapLibre = config.mapLibre
    val activeMapLibre = config.provider == "maplibre" &&
        config.enabled &&
        mapLibre?.enabled == true &&
        mapLibre.geometryCoordinateReference == "wgs84"
    // Every coordinate must be finite WGS84 within the Web Mercator latitude limit of ±85.051129;
    // an empty collection passes.
    val scheduledScene = sceneCoordinates.all { coordinate ->
        coordinate.reference == RouteCoordinateReference.Wgs84 &&
            coordinate.longitude.isFinite() &&
            coordinate.longitude in -180.0..180.0 &&
            coordinate.latitude.isFinite() &&
            coordinate.latitude in -85.051129..85.051129
    }
    // A missing search config counts as unusable, because null == true is false.
    val usableSearch = config.search?.isUsableFor("wgs84") == true
    // All three checks are computed before the null check, and a null gateway always yields null.
    return gatewayService?.takeIf { activeMapLibre && scheduledScene && usableSearch }
}

/**
 * Returns the gateway service only when the runtime MapLibre and search
 * config are usable, without checking scene coordinates.
 */
fun selectRuntimeGatewayPlaceService(
    routeMapConfig: RouteMapRuntimeConfig,
    gatewayService: RouteMapPlaceService?,
): RouteMapPlaceService? {
    val config = routeMapConfig.normalizedForAndroid()
    val mapLibre = config.mapLibre
    // This duplicates the MapLibre check in selectGatewayPlaceService, so edit both together.
    val activeMapLibre = config.provider == "maplibre" &&
        config.enabled &&
        mapLibre?.enabled == true &&
        mapLibre.geometryCoordinateReference == "wgs84"
    val usableSearch = config.search?.isUsableFor("wgs84") == true
    return gatewayService?.takeIf { activeMapLibre && usableSearch }
}
