/*
 * Viewport padding in dp; each side must lie within 0..4096.
 */
package com.talnovik.triptz.ui.map.maplibre

data class MapLibreViewportInsetsDp(
    val top: Int,
    val right: Int,
    val bottom: Int,
    val left: Int
)
