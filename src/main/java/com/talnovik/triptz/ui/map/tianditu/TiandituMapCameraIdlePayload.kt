/*
 * Serializable camera-idle payload with center, zoom, bounds, source and an optional command id
 * that defaults to null when omitted.
 */
package com.talnovik.triptz.ui.map.tianditu

import kotlinx.serialization.Serializable

@Serializable
data class TiandituMapCameraIdlePayload(
  val center: TiandituMapPoint,
  val zoom: Double,
  val mapBound: TiandituMapBounds,
  val source: String,
  val cameraCommandId: String? = null
) : TiandituMapPayload {
  /**
   * Every field is masked, so logs reveal no position.
   */
  override fun toString(): String =
    "TiandituMapCameraIdlePayload(" +
      "center=<redacted>, zoom=<redacted>, mapBound=<redacted>, source=<redacted>, " +
      "cameraCommandId=<redacted>)"
}
