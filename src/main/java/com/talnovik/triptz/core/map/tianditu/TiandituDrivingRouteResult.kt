/*
 * Holds a returned route path with an optional distance and duration; toString shows only the
 * point count and whether each optional value is present.
 */
package com.talnovik.triptz.core.map.tianditu

data class TiandituDrivingRouteResult(
    val points: List<TiandituServicePoint>,
    val distanceMeters: Int?,
    val durationSeconds: Int?,
) {
    override fun toString(): String {
        return "TiandituDrivingRouteResult(pointCount=${points.size}, " +
            "hasDistance=${distanceMeters != null}, " +
            "hasDuration=${durationSeconds != null}, coordinates=redacted)"
    }
}
