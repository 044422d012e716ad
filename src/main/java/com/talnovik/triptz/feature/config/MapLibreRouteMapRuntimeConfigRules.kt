/*
 * Normalizes a route-map configuration for Android by cleaning every field and keeping only values
 * that fit the chosen tile source. The source is trimmed and lower-cased, with a blank or null
 * value treated as the managed gateway. The resource URL and the review number are then resolved
 * per source, and an unknown source keeps its name but loses both.
 */
package com.talnovik.triptz.feature.config

import java.util.Locale

private const val ManagedMapLibreStyleVersion = "triptz-light-v1"
private const val ManagedMapLibreTileSchemaVersion = "triptz-mvt-v1"
const val MapLibreManagedGatewaySource = "managed-gateway"
const val MapLibreOpenFreeMapSource = "openfreemap"
private const val MapLibreResourcePath = "/route-map/v1/"
const val OpenFreeMapAttribution = "OpenFreeMap \u00a9 OpenMapTiles Data from OpenStreetMap"
const val OpenFreeMapBaseUrl = "https://tiles.openfreemap.org/"
const val OpenFreeMapPrivacyUrl = "https://openfreemap.org/privacy/"
const val OpenFreeMapStyleVersion = "triptz-openfreemap-liberty-v1"
const val OpenFreeMapTermsUrl = "https://openfreemap.org/tos/"
const val OpenFreeMapTileSchemaVersion = "openmaptiles-v3"
const val Wgs84CoordinateReference = "wgs84"

/**
 * Sources that have a resource URL rule below.
 */
internal val SupportedMapLibreSources = setOf(MapLibreManagedGatewaySource, MapLibreOpenFreeMapSource)
val supportedMapLibreCoordinateReferences = setOf(Wgs84CoordinateReference)

fun MapLibreRouteMapRuntimeConfig.normalizedForAndroid(): MapLibreRouteMapRuntimeConfig {
    // Example: " OpenFreeMap " becomes "openfreemap"; null, "" or "  " become the managed-gateway
    // source.
    val normalizedSource = source
        ?.trim()
        ?.lowercase(Locale.ROOT)
        ?.takeIf { it.isNotEmpty() }
        ?: MapLibreManagedGatewaySource
    return copy(
        source = normalizedSource,
        styleVersion = styleVersion?.trim()?.takeIf { it.isNotEmpty() },
        resourceBaseUrl = when (normalizedSource) {
            // The gateway URL goes through normalizeRouteMapPublicHttpsUrl with
            // MapLibreResourcePath as the required path.
            MapLibreManagedGatewaySource -> normalizeRouteMapPublicHttpsUrl(
                rawValue = resourceBaseUrl,
                requiredPath = MapLibreResourcePath,
            )
            // OpenFreeMap is only accepted at its official tile host.
            MapLibreOpenFreeMapSource -> normalizeRouteMapPublicHttpsUrl(rawValue = resourceBaseUrl)
                ?.takeIf { it == OpenFreeMapBaseUrl }
            else -> null
        },
        geometryCoordinateReference = geometryCoordinateReference
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotEmpty() },
        tileSchemaVersion = tileSchemaVersion?.trim()?.takeIf { it.isNotEmpty() },
        attributionText = attributionText?.trim()?.takeIf(::hasSafeRouteMapPublicText),
        reviewNumber = when (normalizedSource) {
            // For the gateway the review number is checked by normalizeRouteMapReviewNumber, while
            // OpenFreeMap only trims it.
            MapLibreManagedGatewaySource -> normalizeRouteMapReviewNumber(reviewNumber)
            MapLibreOpenFreeMapSource -> reviewNumber?.trim()
            else -> null
        },
        termsUrl = normalizeRouteMapPublicHttpsUrl(termsUrl),
        privacyPolicyUrl = normalizeRouteMapPublicHttpsUrl(privacyPolicyUrl),
    )
}
