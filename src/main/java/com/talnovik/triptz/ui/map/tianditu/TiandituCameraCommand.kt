/*
 * Serializable camera instruction with an id, kind, target and an optional zoom that defaults to
 * null.
 */
package com.talnovik.triptz.ui.map.tianditu

import kotlinx.serialization.Serializable

@Serializable
data class TiandituCameraCommand(
    val id: String,
    val kind: String,
    val target: TiandituCameraTarget,
    val zoom: Double? = null,
) {
    /**
     * Masks all four field values so that printing or logging the command never shows them.
     */
    override fun toString(): String = "TiandituCameraCommand(id=<redacted>, kind=<redacted>, target=<redacted>, zoom=<redacted>)"
}
