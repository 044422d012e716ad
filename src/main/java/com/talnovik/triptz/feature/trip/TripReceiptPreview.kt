/*
 * Display data for one receipt file; accessUrl may be null.
 */
package com.talnovik.triptz.feature.trip

internal data class TripReceiptPreview(
    val id: String,
    val fileName: String,
    val contentType: String,
    val accessUrl: String?,
    val detail: String,
    val selected: Boolean,
)
