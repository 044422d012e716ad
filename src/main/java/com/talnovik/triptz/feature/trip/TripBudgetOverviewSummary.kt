/*
 * Holds a trip's total budget, spent and remaining amounts, and whole-number percent used.
 */
package com.talnovik.triptz.feature.trip

data class TripBudgetOverviewSummary(
    val totalBudget: Double,
    val spentAmount: Double,
    val remainingAmount: Double,
    val usedPercent: Int,
)
