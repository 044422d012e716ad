/*
 * Renders the picker row for the candidate at a given list index. It builds three test tags from
 * the prefix and the candidate id, and remembers a selection callback bound to that candidate. It
 * then hands everything to TripReferenceCandidateRow with fixed settings.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Item content of the candidate picker list: one selectable candidate row per entry.
 */
internal class TripReferenceCenterScreenTripReferenceCandidatePickerContentInvokeLambdaLambdaInlinedItemsDefaultClosure1x1x5x4x4(
    private val items: List<TripReferenceCandidate>,
    private val testPrefix: String,
    private val onCandidateSelected: (TripReferenceCandidate) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws if index falls outside items, so the list supplying indices must be
        // sized by items.
        val candidate = items[index]
        // With prefix "picker" and id 7 this gives "picker-candidate-7"; the action and meta tags
        // append "-action" and "-meta".
        val testTag = "$testPrefix-candidate-${candidate.id}"
        val actionTestTag = "$testPrefix-candidate-${candidate.id}-action"
        val metaTestTag = "$testPrefix-candidate-${candidate.id}-meta"
        // Keyed on both callback and candidate, so a different candidate at this index gets a
        // fresh callback instead of reporting a stale one.
        val onSelect = remember(onCandidateSelected, candidate) {
            TripReferenceCenterScreenTripReferenceCandidatePickerContentClosure1x1x1x1x2x1x1(onCandidateSelected, candidate)
        }
        val onAction = remember { TripReferenceCenterScreenTripReferenceCandidatePickerContentClosure1x1x1x1x2x2x1 }
        TripReferenceCandidateRow(
            candidate = candidate,
            testTag = testTag,
            actionTestTag = actionTestTag,
            metaTestTag = metaTestTag,
            actionLabel = "加入行前资料",
            inTrip = null,
            inputOnly = true,
            busy = false,
            onSelect = onSelect,
            onAction = onAction,
        )
    }
}
