/*
 * Groups budget lines, bills, receipts and members together; the payer id and name may be null.
 */
package com.talnovik.triptz.feature.trip

internal data class TripBudgetBillingRemoteData(
    val budgetLines: List<TripBudgetLinePreview>,
    val bills: List<TripBillPreview>,
    val receipts: List<TripReceiptPreview>,
    val payerUserId: String?,
    val payerDisplayName: String?,
    val members: List<TravelTripMemberItem>
)
