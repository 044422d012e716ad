/*
 * Holds the route map settings decoded from JSON with kotlinx.serialization. Every field has a
 * default, so keys missing from the input fall back to those values.
 */
package com.talnovik.triptz.feature.config

import com.talnovik.triptz.core.map.RouteRoadPlanningOptions
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * JsonNames is experimental and needs this opt-in. Decoding accepts both "mapLibre" and
 * "maplibre", while encoding writes "mapLibre".
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class RouteMapRuntimeConfig(
    val provider: String = "tianditu",
    val enabled: Boolean = false,
    val apiKey: String? = null,
    val tencentMapReferer: String? = null,
    @SerialName("mapLibre")
    @JsonNames("maplibre")
    val maplibre: MapLibreRouteMapRuntimeConfig? = null,
    val search: RouteMapSearchRuntimeConfig? = null,
    val roadPlanning: RouteRoadPlanningOptions = RouteRoadPlanningOptions()
) {
    // Camel-case alias of [maplibre]; not serialized.
    val mapLibre: MapLibreRouteMapRuntimeConfig?
        get() = maplibre

    /**
     * Reports only whether apiKey and tencentMapReferer are non-blank, never their values, and
     * leaves out roadPlanning. A provider such as "google" prints as provider=unsupported.
     */
    override fun toString(): String {
        return "RouteMapRuntimeConfig(" +
            "provider=${provider.takeIf { it == "tianditu" || it == "maplibre" } ?: "unsupported"}, " +
            "enabled=$enabled, " +
            "apiKeyConfigured=${apiKey.isNullOrBlank().not()}, " +
            "tencentMapRefererConfigured=${tencentMapReferer.isNullOrBlank().not()}, " +
            "maplibre=$maplibre, " +
            "search=$search)"
    }
}
