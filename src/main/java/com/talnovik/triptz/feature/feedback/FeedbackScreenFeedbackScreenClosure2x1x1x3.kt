/*
 * Draws the contact block of the feedback form into a column: the contact field bound to the
 * shared formState, the validation error passed in, and the device details row. Editing the field
 * is the only state write here, and each edit also resets the shared submitted flag and message.
 */
package com.talnovik.triptz.feature.feedback

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Content of the "contact and environment" section: the optional phone/email field, its error,
 * and the device details that go with the feedback.
 */
internal class FeedbackScreenFeedbackScreenClosure2x1x1x3(
    private val contactError: String?,
    private val appVersion: String?,
    private val deviceModel: String?,
    private val osVersion: String?,
    private val formState: MutableState<FeedbackFormState>,
    private val submitted: MutableState<Boolean>,
    private val message: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Each keystroke clears submitted and message, so a result banner from an earlier submit
        // goes away once the user edits again.
        OutlinedTextField(
            value = formState.value.contactValue,
            onValueChange = { value ->
                formState.value = formState.value.copy(contactValue = value)
                submitted.value = false
                message.value = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("feedback-contact"),
            placeholder = { Text("手机号或邮箱（选填）") },
            singleLine = true,
            isError = contactError != null,
        )
        // The same contactError that turns the field red above also decides whether the error line
        // is drawn.
        if (contactError != null) {
            FeedbackErrorText(contactError)
        }
        FeedbackDeviceContextRow(appVersion, deviceModel, osVersion)
    }
}
