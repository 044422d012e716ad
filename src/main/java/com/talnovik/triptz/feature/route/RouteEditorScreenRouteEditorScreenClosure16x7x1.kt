/*
 * Bundles five state holders into a no-argument function object, so a UI callback can trigger
 * commitHighlightTags with them.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.runtime.MutableState

// Commits the highlight tag draft through commitHighlightTags.
internal class RouteEditorScreenRouteEditorScreenClosure16x7x1(
    val highlightTags: MutableState<List<String>>,
    val highlightTagsDraft: MutableState<String>,
    val routeSnapshot: MutableState<RoutePreview>,
    val infoTags: MutableState<List<String>>,
    val isDirty: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The info tag list is handed over alongside the highlight list, so the callee gets both
        // lists in one call.
        commitHighlightTags(
            highlightTags,
            highlightTagsDraft,
            routeSnapshot,
            infoTags,
            isDirty
        )
    }
}
