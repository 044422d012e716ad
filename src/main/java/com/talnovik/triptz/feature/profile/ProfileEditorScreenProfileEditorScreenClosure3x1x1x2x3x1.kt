/*
 * Wraps the avatar upload as a no-argument callback, so a click handler can start it without
 * knowing the six states it needs.
 */
package com.talnovik.triptz.feature.profile

import android.net.Uri
import androidx.compose.runtime.MutableState

// Reference to simulateAvatarUpload bound to the editor's avatar state.
internal class ProfileEditorScreenProfileEditorScreenClosure3x1x1x2x3x1(
    private val avatar: MutableState<String>,
    private val avatarUrl: MutableState<String?>,
    private val avatarPreviewUri: MutableState<Uri?>,
    private val avatarUploaded: MutableState<Boolean>,
    private val avatarMessage: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    /**
     * The MutableState holders themselves are passed, not their current values, so whatever
     * simulateAvatarUpload sets, including errorMessage, is seen by every composable reading those
     * holders.
     */
    override fun invoke() {
        simulateAvatarUpload(
            avatar = avatar,
            avatarUrl = avatarUrl,
            avatarPreviewUri = avatarPreviewUri,
            avatarUploaded = avatarUploaded,
            avatarMessage = avatarMessage,
            errorMessage = errorMessage,
        )
    }
}
