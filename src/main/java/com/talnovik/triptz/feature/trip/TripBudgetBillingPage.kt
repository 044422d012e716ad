/*
 * Lists the six pages of the trip budget and billing flow.
 */
package com.talnovik.triptz.feature.trip

internal enum class TripBudgetBillingPage {
    Budget,
    TotalBudgetEditor,
    Bills,
    BillEditor,
    BillDetail,
    Receipts
}
