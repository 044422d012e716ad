/*
 * Serializable longitude and latitude pair tagged with a coordinate reference string.
 */
package com.talnovik.triptz.ui.map.tianditu

import kotlinx.serialization.Serializable

@Serializable
data class TiandituCameraTarget(val longitude: Double, val latitude: Double, val coordinateReference: String) {
    /**
     * Masks the reference and both coordinates when printed.
     */
    override fun toString(): String = "TiandituCameraTarget(reference=<redacted>, coordinates=<redacted>)"
}
