/*
 * Pairs a budget category code with its title text.
 */
package com.talnovik.triptz.feature.trip

internal data class TripBudgetCategoryOption(
    val code: String,
    val title: String
)
