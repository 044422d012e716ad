/*
 * Holds the settings for a Tianditu map payload (mode, API key, optional camera center and zoom,
 * viewport insets, capability and external map URI lists) as a kotlinx-serializable value.
 */
package com.talnovik.triptz.ui.map.tianditu

import kotlinx.serialization.Serializable

/**
 * Center and zoom may be null and both lists default to empty, so those fields can be left out;
 * mode, apiKey and viewportInsetsDp have no defaults and must always be supplied.
 */
@Serializable
data class TiandituInitializePayload(
    val mode: String,
    val apiKey: String,
    val center: TiandituInitialCameraCenter? = null,
    val zoom: Double? = null,
    val viewportInsetsDp: TiandituViewportInsetsDp,
    val installedMapCapabilities: List<String> = emptyList(),
    val externalMapUris: List<String> = emptyList(),
) : TiandituMapPayload {

    // Only the center is printed; all other values are masked.
    override fun toString(): String =
        "TiandituInitializePayload(" +
            "mode=<redacted>, " +
            "apiKey=<redacted>, " +
            "center=$center, " +
            "zoom=<redacted>, " +
            "viewportInsetsDp=<redacted>, " +
            "installedMapCapabilities=<redacted>, " +
            "externalMapUris=<redacted>)"
}
