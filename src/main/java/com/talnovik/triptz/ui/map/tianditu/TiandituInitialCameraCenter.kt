/*
 * Serializable holder for a longitude, a latitude and a coordinate reference label.
 */
package com.talnovik.triptz.ui.map.tianditu

import kotlinx.serialization.Serializable

@Serializable
data class TiandituInitialCameraCenter(
    val longitude: Double,
    val latitude: Double,
    val coordinateReference: String,
) {
    /**
     * Replaces all three values with placeholders, so printed or logged instances reveal no
     * location.
     */
    override fun toString(): String =
        "TiandituInitialCameraCenter(reference=<redacted>, coordinates=<redacted>)"
}
