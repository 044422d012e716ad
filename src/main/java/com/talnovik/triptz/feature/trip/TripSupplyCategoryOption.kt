/*
 * A supply category: its code, display title and preset item names.
 */
package com.talnovik.triptz.feature.trip

internal data class TripSupplyCategoryOption(
    val code: String,
    val title: String,
    val presetNames: List<String>
)
