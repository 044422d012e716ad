/*
 * Captures a trip summary and a context as a no-argument function that passes both to
 * shareTripInvite when invoked.
 */
package com.talnovik.triptz.feature.trip

import android.content.Context

internal class TripMembersScreenTripMembersScreenClosure4x2x2x2x1(
    private val trip: TripSummary,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        shareTripInvite(
            summary = trip,
            context = context
        )
    }
}
