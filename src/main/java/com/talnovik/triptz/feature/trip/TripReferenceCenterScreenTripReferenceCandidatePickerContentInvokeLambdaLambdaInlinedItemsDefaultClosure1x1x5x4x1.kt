package com.talnovik.triptz.feature.trip

/**
 * Default content type for list items: always `null`.
 */
object TripReferenceCenterScreenTripReferenceCandidatePickerContentInvokeLambdaLambdaInlinedItemsDefaultClosure1x1x5x4x1 : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
