/*
 * Holds one bill's display values for the settlement detail list; remark is optional.
 */
package com.talnovik.triptz.feature.trip

internal data class TripSettlementBillDetailPreview(
    val billId: String,
    val subject: String,
    val payer: String,
    val travelDate: String,
    val totalAmount: Double,
    val shareAmount: Double,
    val remark: String? = null
)
