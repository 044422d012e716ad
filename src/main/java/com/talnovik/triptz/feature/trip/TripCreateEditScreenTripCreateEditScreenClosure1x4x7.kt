/*
 * Renders the budget field as single-line free text stored in budgetState exactly as typed. The
 * decimal keyboard only suggests digits, so pasted text such as "abc" is still stored. The request
 * builders then trim and parse the text: "abc" becomes a null budget, while " 1500.5 " becomes
 * 1500.5.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType

/**
 * Budget field of the trip form; the text is kept as typed and parsed on submit.
 */
internal class TripCreateEditScreenTripCreateEditScreenClosure1x4x7(
    private val budgetFocusRequester: FocusRequester,
    private val budgetState: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // No imeAction is set, so this field does not pass focus onward the way the name and
        // introduction fields do.
        OutlinedTextField(
            value = budgetState.value,
            onValueChange = { budgetState.value = it },
            modifier = Modifier.fillMaxWidth().focusRequester(budgetFocusRequester).testTag("trip-create-budget"),
            placeholder = { Text("预计总预算（元）") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
    }
}
