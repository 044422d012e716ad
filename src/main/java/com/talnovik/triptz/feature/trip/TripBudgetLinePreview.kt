/*
 * One budget line with budget and used amounts, a Float threshold, and a sort value that defaults
 * to zero.
 */
package com.talnovik.triptz.feature.trip

internal data class TripBudgetLinePreview(
    val id: String,
    val subjectCode: String,
    val subject: String,
    val budgetAmount: Double,
    val usedAmount: Double,
    val threshold: Float,
    val remark: String,
    val sort: Int = 0
)
