/*
 * Holds one participant's editable bill-split inputs as text, with headcount defaulting to one.
 */
package com.talnovik.triptz.feature.trip

internal data class TripBillParticipantDraft(
    val userId: String,
    val displayName: String,
    val ratio: String = "",
    val headcount: String = "1",
    val shareAmount: String = "",
    val isExcluded: Boolean = false
)
