/*
 * Holds the settings a MapLibre map starts with and decides whether they form an accepted
 * combination. isValid first applies an attribution check shared by every source, then a rule
 * chosen by source. Fixture and OpenFreeMap pin almost every field to exact constants.
 * ManagedGateway instead leaves its base URL, review number and document links to helper checks.
 * toString reports only whether each field is set, never its value.
 */
package com.talnovik.triptz.ui.map.maplibre

data class MapLibreInitialization(
    val mode: MapLibreInitializationMode,
    val source: MapLibreInitializationSource,
    val resourceBaseUrl: String,
    val styleVersion: String,
    val tileSchemaVersion: String,
    val attributionText: String,
    val reviewNumber: String?,
    val termsUrl: String,
    val privacyPolicyUrl: String,
) {
    internal fun isValid(): Boolean {
        // The attribution must be non-blank, at most 128 characters and free of ISO control
        // characters such as a newline. For example, a 129-character text fails here before any
        // source rule runs.
        if (attributionText.isBlank() || attributionText.length > 128 || attributionText.any { Character.isISOControl(it) }) {
            return false
        }
        return when (source) {
            // Fixture requires Fixture mode and exact local asset values. Terms and privacy both
            // point at the same index.html.
            MapLibreInitializationSource.Fixture ->
                mode == MapLibreInitializationMode.Fixture &&
                    resourceBaseUrl == "https://appassets.androidplatform.net/assets/maplibre/fixture/" &&
                    styleVersion == "triptz-light-v1" &&
                    tileSchemaVersion == "triptz-mvt-v1" &&
                    reviewNumber == "\u4ec5\u4f9b\u6d4b\u8bd5" &&
                    termsUrl == "https://appassets.androidplatform.net/assets/maplibre/index.html" &&
                    privacyPolicyUrl == "https://appassets.androidplatform.net/assets/maplibre/index.html"

            // ManagedGateway requires Production mode and a resourceBaseUrl for which the CSP
            // builder returns non-null. It also needs a non-null review number matching the
            // pattern, and terms and privacy URLs that pass the public-document check.
            MapLibreInitializationSource.ManagedGateway ->
                mode == MapLibreInitializationMode.Production &&
                    styleVersion == "triptz-light-v1" &&
                    tileSchemaVersion == "triptz-mvt-v1" &&
                    buildMapLibreContentSecurityPolicy(resourceBaseUrl, source) != null &&
                    reviewNumber != null &&
                    MapLibreReviewNumberPattern.matches(reviewNumber) &&
                    isSafeMapLibrePublicDocument(termsUrl) &&
                    isSafeMapLibrePublicDocument(privacyPolicyUrl)

            // OpenFreeMap fixes every field, including the exact attribution text, and requires
            // reviewNumber to be null. The CSP builder must still accept the base URL.
            MapLibreInitializationSource.OpenFreeMap ->
                mode == MapLibreInitializationMode.Production &&
                    resourceBaseUrl == "https://tiles.openfreemap.org/" &&
                    styleVersion == "triptz-openfreemap-liberty-v1" &&
                    tileSchemaVersion == "openmaptiles-v3" &&
                    attributionText == "OpenFreeMap \u00a9 OpenMapTiles Data from OpenStreetMap" &&
                    reviewNumber == null &&
                    termsUrl == "https://openfreemap.org/tos/" &&
                    privacyPolicyUrl == "https://openfreemap.org/privacy/" &&
                    buildMapLibreContentSecurityPolicy(resourceBaseUrl, source) != null
        }
    }

    /**
     * reviewConfigured is false for both null and blank review numbers.
     */
    override fun toString(): String =
        "MapLibreInitialization(mode=$mode, source=$source, resourceConfigured=${resourceBaseUrl.isNotBlank()}, " +
            "styleConfigured=${styleVersion.isNotBlank()}, schemaConfigured=${tileSchemaVersion.isNotBlank()}, " +
            "attributionConfigured=${attributionText.isNotBlank()}, reviewConfigured=${!reviewNumber.isNullOrBlank()}, " +
            "termsConfigured=${termsUrl.isNotBlank()}, privacyConfigured=${privacyPolicyUrl.isNotBlank()})"
}
