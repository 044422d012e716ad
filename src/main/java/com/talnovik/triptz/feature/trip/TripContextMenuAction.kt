/*
 * Holds one context-menu entry's label, test tag, destructive flag and click callback.
 */
package com.talnovik.triptz.feature.trip

data class TripContextMenuAction(
    val label: String,
    val testTag: String,
    val destructive: Boolean = false,
    val onClick: () -> Unit
)
