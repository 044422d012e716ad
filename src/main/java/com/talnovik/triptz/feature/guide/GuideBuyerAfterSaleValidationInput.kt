/*
 * Pairs the raw reason and amount input with the refundable limit, both numeric and formatted.
 */
package com.talnovik.triptz.feature.guide

data class GuideBuyerAfterSaleValidationInput(
    val reason: String,
    val amount: String,
    val refundableAmount: Double,
    val refundableAmountText: String,
)
