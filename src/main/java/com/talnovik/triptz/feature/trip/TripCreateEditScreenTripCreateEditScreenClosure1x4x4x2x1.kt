/*
 * Commits the tag draft as a no-argument callback that holds the three form states it rewrites.
 * Each call reads the current tags and draft, so it acts on the latest typed text.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.ui.component.TagEditorRules
import com.talnovik.triptz.ui.component.commitTagDraft

/**
 * Commits the tag draft: TagEditorRules(5, 6) fixes the tag limits for trips; any part of the
 * draft that was not accepted stays in the input.
 */
internal class TripCreateEditScreenTripCreateEditScreenClosure1x4x4x2x1(
    private val tagsState: MutableState<List<String>>,
    private val tagDraftState: MutableState<String>,
    private val tagErrorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // All three states come from one result, so an accepted commit also overwrites an earlier
        // error.
        val result = commitTagDraft(tagsState.value, tagDraftState.value, TagEditorRules(TripEditorTagSlotsLimit, TripEditorTagLabelCharacterLimit))
        tagsState.value = result.tags
        tagDraftState.value = result.remainingDraft
        tagErrorState.value = result.errorMessage
    }
}
