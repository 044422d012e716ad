/*
 * Renders the introduction text field of the trip form. Edits go straight into
 * introductionFieldState, with the cursor and selection kept. Focus arrives through
 * introductionFocusRequester, which the name field's Next action requests. It leaves through
 * tagsFocusRequester, continuing the keyboard chain from name to introduction to tags.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Introduction field of the trip form; the next IME action moves focus to the tag input.
 */
internal class TripCreateEditScreenTripCreateEditScreenClosure1x4x3(
    private val introductionFocusRequester: FocusRequester,
    private val introductionFieldState: MutableState<TextFieldValue>,
    private val tagsFocusRequester: FocusRequester,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // minLines = 3 reserves three lines of height even when the field is empty, and with no
        // maxLines or singleLine the field keeps growing as text is added.
        OutlinedTextField(
            value = introductionFieldState.value,
            onValueChange = { introductionFieldState.value = it },
            modifier = Modifier.fillMaxWidth().focusRequester(introductionFocusRequester).testTag("trip-create-introduction"),
            placeholder = { Text("简单介绍一下这次行程") },
            minLines = 3,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { tagsFocusRequester.requestFocus() }),
        )
    }
}
