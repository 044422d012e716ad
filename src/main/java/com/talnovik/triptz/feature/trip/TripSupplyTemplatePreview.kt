/*
 * Data class of four strings, where count is held as text rather than a number.
 */
package com.talnovik.triptz.feature.trip

internal data class TripSupplyTemplatePreview(
    val id: String,
    val title: String,
    val detail: String,
    val count: String,
)
