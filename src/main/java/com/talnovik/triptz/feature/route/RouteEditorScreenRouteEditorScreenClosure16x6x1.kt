package com.talnovik.triptz.feature.route

import androidx.compose.runtime.MutableState

// Passes edits of the highlight tag input on to updateHighlightTagsDraft.
internal class RouteEditorScreenRouteEditorScreenClosure16x6x1(
    val highlightTagsDraft: MutableState<String>,
    val isDirty: MutableState<Boolean>
) : (String) -> Unit {
    /**
     * Only the draft and dirty flag are passed, so typing never changes the committed highlight
     * tag list.
     */
    override fun invoke(value: String) {
        updateHighlightTagsDraft(highlightTagsDraft, isDirty, value)
    }
}
