/*
 * Holds display-ready text for one after-sale request, with amount and status already formatted.
 */
package com.talnovik.triptz.feature.guide

data class GuideBuyerAfterSalePreview(
    val id: String,
    val no: String,
    val reason: String,
    val amountText: String,
    val statusText: String,
)
