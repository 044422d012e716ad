/*
 * Holds the route map search provider settings, loaded through kotlinx.serialization.
 * normalizedForAndroid trims and lowercases the provider and the coordinate reference and turns
 * blanks into null. isUsableFor then compares exact strings, so it should run on the normalized
 * copy.
 */
package com.talnovik.triptz.feature.config

import kotlinx.serialization.Serializable

@Serializable
data class RouteMapSearchRuntimeConfig(
    val provider: String? = null,
    val enabled: Boolean = false,
    val coordinateReference: String? = null,
) {
    internal fun withEnabled(enabled: Boolean): RouteMapSearchRuntimeConfig =
        copy(enabled = enabled)

    /**
     * Returns true only when enabled, the provider is exactly "gateway", and the reference equals
     * the target and is in supportedMapLibreCoordinateReferences. An unnormalized " Gateway"
     * fails.
     */
    internal fun isUsableFor(targetReference: String): Boolean {
        return enabled &&
            provider == "gateway" &&
            coordinateReference == targetReference &&
            coordinateReference in supportedMapLibreCoordinateReferences
    }

    /**
     * Reports only whether a provider is set. The reference is printed only when it is a
     * recognised value and otherwise as "unsupported", so arbitrary configured text is not echoed.
     */
    override fun toString(): String {
        val safeReference = coordinateReference
            ?.takeIf { reference ->
                reference in supportedMapLibreCoordinateReferences || reference == "tianditu"
            }
            ?: "unsupported"
        return "RouteMapSearchRuntimeConfig(" +
            "providerConfigured=${!provider.isNullOrBlank()}, " +
            "enabled=$enabled, " +
            "coordinateReference=$safeReference" +
            ")"
    }
}

internal fun RouteMapSearchRuntimeConfig.normalizedForAndroid(): RouteMapSearchRuntimeConfig {
    return copy(
        provider = provider?.trim()?.lowercase()?.takeIf(String::isNotEmpty),
        coordinateReference = coordinateReference?.trim()?.lowercase()?.takeIf(String::isNotEmpty),
    )
}
