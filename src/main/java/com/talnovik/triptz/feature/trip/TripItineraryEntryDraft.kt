/*
 * Holds the editable field values of an entry, with transportation modes kept as a list of
 * strings.
 */
package com.talnovik.triptz.feature.trip

data class TripItineraryEntryDraft(
    val title: String,
    val startTime: String,
    val endTime: String,
    val address: String,
    val transportationModes: List<String>,
    val remark: String,
)
