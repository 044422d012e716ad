package com.talnovik.triptz.feature.trip

// Resolves the content type of the item at the given index.
class TripSettlementScreenTripSettlementBillDetailsDialogInvokeLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1x1x9x8x7x6x5x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Same index rule as the key lookup; items that share a content type can reuse each other's
     * composition.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
