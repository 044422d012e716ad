/*
 * Removes a tag as a one-argument callback holding the tag list and the error state, and each call
 * filters the current list.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState

/**
 * Removes every copy of the tag, and clears the error because a stale limit message may no
 * longer apply after the list shrinks.
 */
internal class TripCreateEditScreenTripCreateEditScreenClosure1x4x4x3x1(
    private val tagsState: MutableState<List<String>>,
    private val tagErrorState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(tag: String) {
        tagsState.value = tagsState.value.filter { it != tag }
        tagErrorState.value = null
    }
}
