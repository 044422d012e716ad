/*
 * A serializable map marker pairs an id, labels and a TiandituMapPoint with a selection flag, and
 * its string form shows only the selection flag.
 */
package com.talnovik.triptz.ui.map.tianditu

import kotlinx.serialization.Serializable

@Serializable
data class TiandituMapMarker(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val point: TiandituMapPoint,
    val selected: Boolean = false,
) {
    /**
     * The id, labels and point are hidden, so logging a marker shows only whether it is selected.
     */
    override fun toString(): String =
        "TiandituMapMarker(id=<redacted>, title=<redacted>, subtitle=<redacted>, " +
            "point=<redacted>, selected=$selected)"
}
