/*
 * Names each coordinate reference and the lowercase string used to read and write it.
 */
package com.talnovik.triptz.core.map

enum class RouteCoordinateReference(val wireValue: String) {
    Unknown("unknown"),
    Gcj02("gcj02"),
    Wgs84("wgs84"),
    Tianditu("tianditu"),
    ;

    companion object {
        fun fromWireValue(value: String?): RouteCoordinateReference {
            // Whitespace and case are ignored, so " WGS84 " maps to Wgs84; null or unmatched text
            // gives Unknown.
            val normalized = value?.trim()?.lowercase()
            return entries.firstOrNull { it.wireValue == normalized } ?: Unknown
        }
    }
}
