/*
 * Holds a menu's pixel offset and an align-above-press flag, both zero or off by default.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.ui.unit.IntOffset

data class TripContextMenuAnchor(
    val offsetPx: IntOffset = IntOffset.Zero,
    val alignAbovePress: Boolean = false
)
