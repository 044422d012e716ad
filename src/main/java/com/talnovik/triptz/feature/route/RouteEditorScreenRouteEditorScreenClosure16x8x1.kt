/*
 * Bundles four state holders into a one-string function object, so a UI callback can run
 * removeHighlightTag with them.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.runtime.MutableState

// Removes the given highlight tag through removeHighlightTag.
internal class RouteEditorScreenRouteEditorScreenClosure16x8x1(
    val highlightTags: MutableState<List<String>>,
    val routeSnapshot: MutableState<RoutePreview>,
    val infoTags: MutableState<List<String>>,
    val isDirty: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Each call reuses the holders captured at construction; only the tag string changes from
        // one call to the next.
        removeHighlightTag(
            highlightTags,
            routeSnapshot,
            infoTags,
            isDirty,
            value
        )
    }
}
