/*
 * Normalizes a possibly null route-map config for Android: trims the key, defaults the provider to
 * tianditu, then turns off search and map features whose provider, coordinate system or key don't
 * fit.
 */
package com.talnovik.triptz.feature.config

import com.talnovik.triptz.core.map.RouteRoadPlanningOptions

fun RouteMapRuntimeConfig?.normalizedForAndroid(): RouteMapRuntimeConfig {
    val apiKey = this
        ?.apiKey
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
    val provider = this
        ?.provider
        ?.trim()
        ?.lowercase()
        ?.takeIf { it.isNotEmpty() }
        ?: "tianditu"
    val rawMapLibre = this?.maplibre?.normalizedForAndroid()
    val rawSearch = this?.search?.normalizedForAndroid()
    // Search stays enabled only when its provider fits the active map provider and coordinate system.
    val search = rawSearch?.let { search ->
        val comparableProvider = when (search.provider) {
            "tianditu" -> {
                // Tianditu search also needs an enabled route map and a key, and under maplibre it
                // is allowed only with the openfreemap source.
                search.enabled &&
                    (provider == "tianditu" || (provider == "maplibre" && rawMapLibre?.source == "openfreemap")) &&
                    this?.enabled == true &&
                    search.coordinateReference == "tianditu" &&
                    apiKey != null
            }
            "gateway" -> search.enabled && search.coordinateReference == "wgs84"
            else -> false
        }
        search.withEnabled(comparableProvider)
    }
    // MapLibre readiness is checked against the already filtered search through isUsableWith, so
    // search has to be resolved before this step.
    val maplibreReady = this?.enabled == true &&
        provider == "maplibre" &&
        rawMapLibre != null &&
        rawMapLibre.isUsableWith(search)
    // Unknown providers always end up disabled; for example, provider "tianditu" with a blank key
    // trims to a null key and gives enabled=false.
    val resolvedEnabled = when (provider) {
        "tianditu" -> this?.enabled == true && apiKey != null
        "maplibre" -> maplibreReady
        else -> false
    }
    return RouteMapRuntimeConfig(
        provider = provider,
        enabled = resolvedEnabled,
        apiKey = apiKey,
        tencentMapReferer = this?.tencentMapReferer?.trim()?.takeIf { it.isNotEmpty() },
        maplibre = rawMapLibre?.withEnabled(maplibreReady),
        search = search,
        roadPlanning = this?.roadPlanning ?: RouteRoadPlanningOptions(),
    )
}
