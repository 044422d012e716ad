/*
 * Holds the serializable route-map runtime settings and decides whether they can be used. toString
 * reports only supported source and reference values and whether the other fields are set, never
 * their contents. isUsableWith applies shared checks first, then source-specific rules; the
 * managed-gateway path also needs a compatible search config through isCompatibleWith.
 */
package com.talnovik.triptz.feature.config

import kotlinx.serialization.Serializable

@Serializable
data class MapLibreRouteMapRuntimeConfig(
    val enabled: Boolean = false,
    val source: String? = null,
    val styleVersion: String? = null,
    val resourceBaseUrl: String? = null,
    val geometryCoordinateReference: String? = null,
    val tileSchemaVersion: String? = null,
    val attributionText: String? = null,
    val reviewNumber: String? = null,
    val termsUrl: String? = null,
    val privacyPolicyUrl: String? = null,
) {
    // Reports only whether values are configured, without exposing them.
    override fun toString(): String {
        // A reference outside supportedMapLibreCoordinateReferences, or a null one, prints as
        // unsupported, so unexpected input never appears in the output.
        val safeCrs = geometryCoordinateReference
            ?.takeIf { it in supportedMapLibreCoordinateReferences }
            ?: "unsupported"
        val safeSource = source?.takeIf { it in SupportedMapLibreSources } ?: "unsupported"
        return "MapLibreRouteMapRuntimeConfig(" +
            "enabled=$enabled, " +
            "source=$safeSource, " +
            "styleVersionConfigured=${!styleVersion.isNullOrBlank()}, " +
            "resourceBaseUrlConfigured=${!resourceBaseUrl.isNullOrBlank()}, " +
            "geometryCoordinateReference=$safeCrs, " +
            "tileSchemaVersionConfigured=${!tileSchemaVersion.isNullOrBlank()}, " +
            "attributionConfigured=${!attributionText.isNullOrBlank()}, " +
            "reviewNumberConfigured=${!reviewNumber.isNullOrBlank()}, " +
            "termsUrlConfigured=${!termsUrl.isNullOrBlank()}, " +
            "privacyPolicyUrlConfigured=${!privacyPolicyUrl.isNullOrBlank()}" +
            ")"
    }

    /**
     * Returns a copy with only enabled changed; the receiver keeps its own value.
     */
    internal fun withEnabled(enabled: Boolean): MapLibreRouteMapRuntimeConfig =
        copy(enabled = enabled)

    internal fun isUsableWith(
        search: RouteMapSearchRuntimeConfig?,
    ): Boolean {
        // Shared gate for every source: a disabled config, an unsupported reference, attribution
        // text that hasSafeRouteMapPublicText rejects, or a terms or privacy URL the normalizer
        // rejects makes the result false before source is looked at.
        if (!enabled ||
            geometryCoordinateReference !in supportedMapLibreCoordinateReferences ||
            !hasSafeRouteMapPublicText(attributionText) ||
            normalizeRouteMapPublicHttpsUrl(termsUrl) == null ||
            normalizeRouteMapPublicHttpsUrl(privacyPolicyUrl) == null
        ) {
            return false
        }
        // A null or unknown source is unusable. openfreemap must match each fixed string exactly
        // and have no review number, while managed-gateway checks its versions, normalizes its
        // base URL and review number, and needs a compatible search config.
        return when (source) {
            "managed-gateway" ->
                styleVersion == "triptz-light-v1" &&
                    tileSchemaVersion == "triptz-mvt-v1" &&
                    normalizeRouteMapPublicHttpsUrl(resourceBaseUrl, "/route-map/v1/") != null &&
                    normalizeRouteMapReviewNumber(reviewNumber) != null &&
                    isCompatibleWith(search)

            "openfreemap" ->
                styleVersion == "triptz-openfreemap-liberty-v1" &&
                    tileSchemaVersion == "openmaptiles-v3" &&
                    resourceBaseUrl == "https://tiles.openfreemap.org/" &&
                    attributionText == "OpenFreeMap © OpenMapTiles Data from OpenStreetMap" &&
                    reviewNumber == null &&
                    termsUrl == "https://openfreemap.org/tos/" &&
                    privacyPolicyUrl == "https://openfreemap.org/privacy/"

            else -> false
        }
    }

    /**
     * A null search config makes managed-gateway unusable, and the reference must be wgs84 even if
     * the shared supported set allows others.
     */
    private fun isCompatibleWith(
        search: RouteMapSearchRuntimeConfig?,
    ): Boolean = geometryCoordinateReference == "wgs84" &&
        search != null &&
        search.isUsableFor(geometryCoordinateReference)
}
