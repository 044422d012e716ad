/*
 * Captures a context, a trip summary and a callback as a no-argument function that hands all three
 * to copyShareCode when invoked.
 */
package com.talnovik.triptz.feature.trip

import android.content.Context

internal class TripMembersScreenTripMembersScreenClosure4x2x2x1x1(
    private val context: Context,
    private val trip: TripSummary,
    private val onInviteClipboardWritten: (String, Long) -> Unit
) : () -> Unit {
    override fun invoke() {
        copyShareCode(
            context = context,
            summary = trip,
            onCopyShareCode = onInviteClipboardWritten
        )
    }
}
