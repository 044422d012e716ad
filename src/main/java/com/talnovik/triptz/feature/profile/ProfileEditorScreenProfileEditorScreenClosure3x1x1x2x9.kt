/*
 * Composable lambda object that draws the profile editor's real-name text field with a limit of
 * 12, showing realNameDelegate's current value and writing each edit back into that state so the
 * owning screen recomposes with the new text.
 */
package com.talnovik.triptz.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ProfileEditorScreenProfileEditorScreenClosure3x1x1x2x9(
    private val realNameDelegate: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ProfileEditorLimitedTextField(
            value = realNameDelegate.value,
            onValueChange = remember { { newValue: String -> realNameDelegate.value = newValue } },
            label = "选填，作为优先展示名",
            tag = "profile-editor-real-name",
            limit = 12,
            helper = "最多 12 字，仅在需要实名展示时使用",
            helperTag = "profile-editor-real-name-helper",
            counterTag = "profile-editor-real-name-counter",
        )
    }
}
