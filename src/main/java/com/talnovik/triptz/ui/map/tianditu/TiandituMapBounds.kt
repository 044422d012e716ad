/*
 * Serializable west/south/east/north box with an antimeridian flag; toString prints only the flag,
 * masking all four edges.
 */
package com.talnovik.triptz.ui.map.tianditu

import kotlinx.serialization.Serializable

@Serializable
data class TiandituMapBounds(
  val west: Double,
  val south: Double,
  val east: Double,
  val north: Double,
  val crossesAntimeridian: Boolean
) {
  override fun toString(): String =
    "TiandituMapBounds(crossesAntimeridian=$crossesAntimeridian, bounds=<redacted>)"
}
