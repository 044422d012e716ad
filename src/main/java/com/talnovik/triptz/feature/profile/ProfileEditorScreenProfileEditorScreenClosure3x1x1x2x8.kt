/*
 * Renders the nickname field bound to the nickname state and writes each edit straight back into
 * it.
 */
package com.talnovik.triptz.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProfileEditorScreenProfileEditorScreenClosure3x1x1x2x8(
    private val nickName: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        ProfileEditorLimitedTextField(
            label = "输入昵称",
            value = nickName.value,
            onValueChange = { nickName.value = it },
            tag = "profile-editor-nick-name",
            limit = 12,
            helper = "最多 12 字，资料页优先展示昵称",
            helperTag = "profile-editor-nick-name-helper",
            counterTag = "profile-editor-nick-name-counter",
        )
    }
}
