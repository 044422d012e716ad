/*
 * Serializable map click message with a point and a gesture flag; its text form hides the point.
 */
package com.talnovik.triptz.ui.map.tianditu

import kotlinx.serialization.Serializable

@Serializable
data class TiandituMapClickPayload(
    val point: TiandituMapPoint,
    val gesture: Boolean,
) : TiandituMapPayload {
    override fun toString(): String = "TiandituMapClickPayload(point=<redacted>, gesture=$gesture)"
}
