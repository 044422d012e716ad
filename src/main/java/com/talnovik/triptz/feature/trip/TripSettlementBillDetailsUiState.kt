/*
 * Settlement bill list state; defaults to no details and not loading.
 */
package com.talnovik.triptz.feature.trip

internal data class TripSettlementBillDetailsUiState(val details: List<TripSettlementBillDetailPreview> = emptyList(), val loading: Boolean = false)
