/*
 * Renders the bio field as a composable: it shows the current bio state and writes every edit
 * straight back into that state, so the next recomposition shows the new text.
 */
package com.talnovik.triptz.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProfileEditorScreenProfileEditorScreenClosure3x1x1x2x10(
    private val bio: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        ProfileEditorLimitedTextField(
            label = "写一句介绍自己，让别人更快认识你",
            value = bio.value,
            onValueChange = { bio.value = it },
            tag = "profile-editor-bio",
            limit = 80,
            helper = "最多 80 字，将显示在我的页昵称下方",
            helperTag = "profile-editor-bio-helper",
            counterTag = "profile-editor-bio-counter",
        )
    }
}
