/*
 * Renders the feedback type picker as a column-scoped composable object. It reads and writes the
 * form, the submitted flag and the message through MutableState holders that the caller passes in.
 * A pick stores a copied form state, which recomposes everything that reads formState.
 */
package com.talnovik.triptz.feature.feedback

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Content of the "feedback type" section: the type grid and, once shown, its error. Picking a
 * type clears an earlier submit result so the form can be sent again.
 */
internal class FeedbackScreenFeedbackScreenClosure2x1x1x1(
    private val types: List<FeedbackTypeOption>,
    private val typeError: String?,
    private val formState: MutableState<FeedbackFormState>,
    private val submitted: MutableState<Boolean>,
    private val message: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // A blank typeCode, whether empty or whitespace-only, is passed as null, so the grid shows
        // nothing selected.
        FeedbackTypeGrid(
            types = types,
            selectedCode = formState.value.typeCode.ifBlank { null },
            onSelect = { code ->
                formState.value = formState.value.copy(typeCode = code)
                submitted.value = false
                message.value = null
            },
        )
        if (typeError != null) {
            FeedbackErrorText(typeError)
        }
    }
}
