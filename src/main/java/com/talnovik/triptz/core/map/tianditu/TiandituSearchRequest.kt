/*
 * Holds a keyword search's text, bounds and zoom, plus an optional around-point and region
 * filters.
 */
package com.talnovik.triptz.core.map.tianditu

data class TiandituSearchRequest(
    val keyword: String,
    val bounds: TiandituSearchBounds,
    val zoom: Double,
    val aroundPoint: TiandituServicePoint? = null,
    val regionCode: String? = null,
    val regionName: String? = null,
) {
    /**
     * Keeps the keyword and bounds out of logs; the region counts as present if either its code or
     * its name is non-blank.
     */
    override fun toString(): String =
        "TiandituSearchRequest(keyword=redacted, bounds=redacted, " +
            "hasAroundPoint=${aroundPoint != null}, " +
            "hasRegion=${!regionCode.isNullOrBlank() || !regionName.isNullOrBlank()})"
}
