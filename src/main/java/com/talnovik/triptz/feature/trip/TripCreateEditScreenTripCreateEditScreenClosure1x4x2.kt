/*
 * Renders the single-line trip name field, writing every edit straight into nameFieldState, a
 * TextFieldValue that also keeps the cursor and selection. The focus requesters are shared with
 * the rest of the form: nameFocusRequester lets other code focus this field, and the IME Next
 * action asks introductionFocusRequester for focus, which the introduction field attaches to
 * itself.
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
 * Title field of the trip form; the next IME action moves focus to the introduction.
 */
internal class TripCreateEditScreenTripCreateEditScreenClosure1x4x2(
    private val nameFocusRequester: FocusRequester,
    private val nameFieldState: MutableState<TextFieldValue>,
    private val introductionFocusRequester: FocusRequester,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The name is trimmed only when the request is built, so spaces typed here stay in the
        // field.
        OutlinedTextField(
            value = nameFieldState.value,
            onValueChange = { nameFieldState.value = it },
            modifier = Modifier.fillMaxWidth().focusRequester(nameFocusRequester).testTag("trip-create-name"),
            placeholder = { Text("给这次行程起个名字") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { introductionFocusRequester.requestFocus() }),
        )
    }
}
