package com.talnovik.triptz.feature.trip

/**
 * Maps an item index to the key of the item at that index.
 */
class TripReferenceCenterScreenTripReferenceCandidatePickerContentInvokeLambdaLambdaInlinedItemsDefaultClosure1x1x5x4x2<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if index is outside items; the list is read at call time,
     * so it must not shrink while indices are in use.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
