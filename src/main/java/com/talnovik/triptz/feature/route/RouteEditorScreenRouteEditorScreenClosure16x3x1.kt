package com.talnovik.triptz.feature.route

import androidx.compose.runtime.MutableState

// Passes edits of the info tag input on to updateInfoTagsDraft.
internal class RouteEditorScreenRouteEditorScreenClosure16x3x1(
    val infoTagsDraft: MutableState<String>,
    val isDirty: MutableState<Boolean>
) : (String) -> Unit {
    /**
     * The class is itself the (String) -> Unit handler, so each keystroke forwards the whole
     * current text unchanged.
     */
    override fun invoke(value: String) {
        updateInfoTagsDraft(infoTagsDraft, isDirty, value)
    }
}
