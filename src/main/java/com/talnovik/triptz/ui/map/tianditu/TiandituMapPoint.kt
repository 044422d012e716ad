/*
 * Serializable longitude/latitude pair with its coordinate reference; toString prints the
 * reference but hides both coordinates.
 */
package com.talnovik.triptz.ui.map.tianditu

import kotlinx.serialization.Serializable

@Serializable
data class TiandituMapPoint(
    val longitude: Double,
    val latitude: Double,
    val coordinateReference: String,
) {
    override fun toString(): String =
        "TiandituMapPoint(coordinateReference=$coordinateReference, coordinates=<redacted>)"
}
