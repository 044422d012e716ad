package com.talnovik.triptz.feature.trip

// Fallback for the bill detail list items: every item maps to null.
object TripSettlementScreenTripSettlementBillDetailsDialogInvokeLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1x1x9x8x7x6x5x1 : (Any?) -> Any? {
    /**
     * Returning null for every item means no explicit key or content type is supplied, so the lazy
     * list falls back to its own defaults.
     */
    override fun invoke(item: Any?): Any? = null
}
