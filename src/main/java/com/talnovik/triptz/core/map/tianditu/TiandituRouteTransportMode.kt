/*
 * Pairs each transport mode with the style string it carries.
 */
package com.talnovik.triptz.core.map.tianditu

enum class TiandituRouteTransportMode(
    val style: String,
) {
    Driving("0"),
    Walking("3"),
}
