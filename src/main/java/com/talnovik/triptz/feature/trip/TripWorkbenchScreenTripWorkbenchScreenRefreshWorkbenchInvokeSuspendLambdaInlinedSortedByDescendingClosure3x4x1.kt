/*
 * A comparator for a descending sort that treats every element as a TravelTripCommentItem.
 */
package com.talnovik.triptz.feature.trip

import kotlin.comparisons.compareValues

// Orders comments by creation time, newest first.
class TripWorkbenchScreenTripWorkbenchScreenRefreshWorkbenchInvokeSuspendLambdaInlinedSortedByDescendingClosure3x4x1<T> : Comparator<T> {
    /**
     * Passing b before a reverses the order; any element of another type throws
     * ClassCastException.
     */
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues(
        (b as TravelTripCommentItem).createdAt,
        (a as TravelTripCommentItem).createdAt,
    )
}
