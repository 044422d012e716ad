/*
 * Renders the phone field bound to the phone state, with the phone keyboard type.
 */
package com.talnovik.triptz.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

internal class ProfileEditorScreenProfileEditorScreenClosure3x1x1x2x11(
    private val phone: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        ProfileEditorTextField(
            label = "输入手机号，支持 +86",
            value = phone.value,
            onValueChange = { phone.value = sanitizeEditableProfilePhone(it) },
            tag = "profile-editor-phone",
            keyboardType = KeyboardType.Phone,
        )
    }
}
