/*
 * Serializable record of four integer insets, one per edge.
 */
package com.talnovik.triptz.ui.map.tianditu

import kotlinx.serialization.Serializable

@Serializable
data class TiandituViewportInsetsDp(
    val top: Int,
    val right: Int,
    val bottom: Int,
    val left: Int,
)
