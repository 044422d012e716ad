/*
 * Bundles four state holders into a one-string function object, so a UI callback can run
 * removeInfoTag with them.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.runtime.MutableState

// Removes the given info tag through removeInfoTag.
internal class RouteEditorScreenRouteEditorScreenClosure16x5x1(
    val infoTags: MutableState<List<String>>,
    val routeSnapshot: MutableState<RoutePreview>,
    val highlightTags: MutableState<List<String>>,
    val isDirty: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // The tag string goes last, after the holders, matching the order removeInfoTag takes them
        // in.
        removeInfoTag(
            infoTags,
            routeSnapshot,
            highlightTags,
            isDirty,
            value
        )
    }
}
