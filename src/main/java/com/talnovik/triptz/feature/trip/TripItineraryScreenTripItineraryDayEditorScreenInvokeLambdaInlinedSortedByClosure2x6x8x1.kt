/*
 * Orders items by their sort value, ascending, after casting both to itinerary entry previews. Any
 * other argument type throws a ClassCastException.
 */
package com.talnovik.triptz.feature.trip

/**
 * 按 sort 字段升序比较行程项。
 */
class TripItineraryScreenTripItineraryDayEditorScreenInvokeLambdaInlinedSortedByClosure2x6x8x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as TripItineraryEntryPreview).sort,
            (b as TripItineraryEntryPreview).sort
        )
    }
}
