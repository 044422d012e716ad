/*
 * Pairs display text, including an already formatted price, with numeric quantity limits that
 * default to 0 through 9 in steps of 1.
 */
package com.talnovik.triptz.feature.guide

data class GuidePackagePreview(
    val id: String,
    val name: String,
    val description: String,
    val priceText: String,
    val footnote: String,
    val minQuantity: Double = 0.0,
    val maxQuantity: Double = 9.0,
    val quantityStep: Double = 1.0,
)
