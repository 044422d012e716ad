/*
 * Turns canOperateLine into a per-line predicate with the screen-wide permission flag and
 * current-user state fixed.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState

internal class TripSettlementScreenTripSettlementScreenClosure6x2x1(
    private val canOperateSettlement: Boolean,
    private val resolvedCurrentUserId: MutableState<String?>,
) : (TripSettlementLinePreview) -> Boolean {
    override fun invoke(line: TripSettlementLinePreview): Boolean {
        // The user-id state holder is passed, not its value, so each call sees the current id.
        return canOperateLine(canOperateSettlement, resolvedCurrentUserId, line)
    }
}
