/*
 * Renders the feedback description input inside a column scope. It shares the form, submitted flag
 * and message states with the caller, so an edit here resets them just as picking a type does. The
 * error string is worked out elsewhere and is only read here.
 */
package com.talnovik.triptz.feature.feedback

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Content of the "description" section: the multi-line text field with its length counter and,
 * once shown, the content error.
 */
internal class FeedbackScreenFeedbackScreenClosure2x1x1x2(
    private val contentError: String?,
    private val formState: MutableState<FeedbackFormState>,
    private val submitted: MutableState<Boolean>,
    private val message: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Every keystroke stores a copied form state with the new content and clears submitted and
        // message, so an old result never stays beside changed text. isError gives the field its
        // error styling whenever contentError is set.
        OutlinedTextField(
            value = formState.value.content,
            onValueChange = { value ->
                formState.value = formState.value.copy(content = value)
                submitted.value = false
                message.value = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 140.dp)
                .testTag("feedback-content"),
            placeholder = { Text("请描述你遇到的问题或建议（10-2000字）") },
            isError = contentError != null,
        )
        // The counter counts trimmed content, so "  hello " shows 5/2000. Nothing here caps input,
        // so the count can go past 2000.
        Text(
            text = "${formState.value.content.trim().length}/2000",
            modifier = Modifier.testTag("feedback-content-counter"),
            color = TriptzColors.textTertiary,
            style = MaterialTheme.typography.bodySmall,
        )
        if (contentError != null) {
            FeedbackErrorText(contentError)
        }
    }
}
