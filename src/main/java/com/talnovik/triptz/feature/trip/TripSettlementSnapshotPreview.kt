/*
 * Holds one settlement snapshot's id, name, status text and lines, with bill shares defaulting to
 * an empty list.
 */
package com.talnovik.triptz.feature.trip

internal data class TripSettlementSnapshotPreview(
    val id: String,
    val name: String,
    val status: String,
    val lines: List<TripSettlementLinePreview>,
    val billShares: List<TravelTripSettlementBillShareItem> = emptyList()
)
