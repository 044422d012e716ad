/*
 * Serializable value for one trip budget line: budgeted and used amounts, alert threshold, sort
 * order.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * Because remark defaults to null, decoding succeeds when the input omits it.
 */
@Serializable
data class TravelTripBudgetLineItem(
    val id: String,
    val subjectCode: String,
    val budgetAmount: Double,
    val alertThreshold: Double,
    val sort: Int,
    val usedAmount: Double,
    val remark: String? = null,
)
