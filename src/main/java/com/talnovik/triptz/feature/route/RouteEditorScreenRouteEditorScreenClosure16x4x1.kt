/*
 * Bundles five state holders into a no-argument function object, so a UI callback can trigger
 * commitInfoTags with them.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.runtime.MutableState

// Commits the info tag draft through commitInfoTags.
internal class RouteEditorScreenRouteEditorScreenClosure16x4x1(
    val infoTags: MutableState<List<String>>,
    val infoTagsDraft: MutableState<String>,
    val routeSnapshot: MutableState<RoutePreview>,
    val highlightTags: MutableState<List<String>>,
    val isDirty: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Passes the holders themselves, not their values, so the callee reads and writes whatever
        // state is current when the callback fires.
        commitInfoTags(
            infoTags,
            infoTagsDraft,
            routeSnapshot,
            highlightTags,
            isDirty
        )
    }
}
