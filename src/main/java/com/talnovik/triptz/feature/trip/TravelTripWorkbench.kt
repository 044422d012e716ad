/*
 * Holds one trip's summary figures and counts as an immutable value that kotlinx.serialization can
 * encode and decode.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * When decoding, properties with defaults (the cover fields, totalBudget, remainingBudgetAmount
 * and tags) may be absent from the input, but every other property must be present or decoding
 * fails.
 */
@Serializable
data class TravelTripWorkbench(
    val tripId: String,
    val name: String,
    val startDate: String,
    val endDate: String,
    val status: Int,
    val isArchived: Boolean,
    val coverFileId: String? = null,
    val coverUrl: String? = null,
    val shareCode: String,
    val myPermissionLevel: Int,
    val totalBudget: Double? = null,
    val totalSpentAmount: Double,
    val remainingBudgetAmount: Double? = null,
    val budgetUsedPercent: Int,
    val billCount: Int,
    val settlementSnapshotCount: Int,
    val memberCount: Int,
    val pendingJoinRequestCount: Int,
    val itineraryDayCount: Int,
    val itineraryItemCount: Int,
    val supplyItemCount: Int,
    val pendingSupplyConfirmationCount: Int,
    val totalReferenceCount: Int,
    val cmsReferenceCount: Int,
    val routeReferenceCount: Int,
    val guideBookingReferenceCount: Int,
    val tags: List<String> = emptyList(),
)
