package com.talnovik.triptz.feature.trip

/**
 * Maps an item index to the content type of the item at that index.
 */
class TripReferenceCenterScreenTripReferenceCandidatePickerContentInvokeLambdaLambdaInlinedItemsDefaultClosure1x1x5x4x3<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Gives one content type per index; like the key lookup, an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
