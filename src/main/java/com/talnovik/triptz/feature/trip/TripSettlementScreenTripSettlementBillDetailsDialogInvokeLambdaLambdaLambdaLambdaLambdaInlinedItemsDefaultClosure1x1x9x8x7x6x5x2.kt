package com.talnovik.triptz.feature.trip

// Resolves the list key of the item at the given index.
class TripSettlementScreenTripSettlementBillDetailsDialogInvokeLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1x1x9x8x7x6x5x2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within items, or the list lookup throws; the key is derived from the item,
     * so it follows the item if the list is reordered.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
