/*
 * Describes a rectangular search area in degrees with an antimeridian flag; toString hides the
 * edges.
 */
package com.talnovik.triptz.core.map.tianditu

data class TiandituSearchBounds(
    val west: Double,
    val south: Double,
    val east: Double,
    val north: Double,
    val crossesAntimeridian: Boolean = false,
) {
    override fun toString(): String {
        return "TiandituSearchBounds(coordinates=redacted, " +
            "crossesAntimeridian=$crossesAntimeridian)"
    }

    companion object {
        /**
         * Covers longitudes from -180 to 180 and latitudes from -90 to 90, with the antimeridian
         * flag left false.
         */
        val World = TiandituSearchBounds(
            west = -180.0,
            south = -90.0,
            east = 180.0,
            north = 90.0,
            crossesAntimeridian = false,
        )
    }
}
