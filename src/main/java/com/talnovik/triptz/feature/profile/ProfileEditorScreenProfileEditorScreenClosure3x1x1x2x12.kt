/*
 * Renders the email field bound to the email state, with the email keyboard type.
 */
package com.talnovik.triptz.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

internal class ProfileEditorScreenProfileEditorScreenClosure3x1x1x2x12(
    private val email: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        ProfileEditorTextField(
            label = "输入邮箱地址",
            value = email.value,
            onValueChange = { email.value = it },
            tag = "profile-editor-email",
            keyboardType = KeyboardType.Email,
        )
    }
}
