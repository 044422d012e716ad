/*
 * Pairs a reference candidate with the reference type it is filed under.
 */
package com.talnovik.triptz.feature.trip

internal data class TripReferenceManageDraft(
    val type: TripReferenceType,
    val reference: TripReferenceCandidate,
)
