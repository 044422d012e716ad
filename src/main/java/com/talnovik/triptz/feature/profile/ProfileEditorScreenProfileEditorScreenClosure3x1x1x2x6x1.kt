/*
 * Wraps the background upload as a no-argument callback that holds the seven states handed to
 * simulateBackgroundUpload.
 */
package com.talnovik.triptz.feature.profile

import android.net.Uri
import androidx.compose.runtime.MutableState

// Reference to simulateBackgroundUpload bound to the editor's background state.
internal class ProfileEditorScreenProfileEditorScreenClosure3x1x1x2x6x1(
    private val backgroundImage: MutableState<String>,
    private val backgroundImageUrl: MutableState<String?>,
    private val backgroundPreviewUri: MutableState<Uri?>,
    private val backgroundUploaded: MutableState<Boolean>,
    private val backgroundMessage: MutableState<String?>,
    private val backgroundErrorMessage: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    /**
     * Forwards every holder by name, so the writes land in the editor's live state.
     */
    override fun invoke() {
        simulateBackgroundUpload(
            backgroundImage = backgroundImage,
            backgroundImageUrl = backgroundImageUrl,
            backgroundPreviewUri = backgroundPreviewUri,
            backgroundUploaded = backgroundUploaded,
            backgroundMessage = backgroundMessage,
            backgroundErrorMessage = backgroundErrorMessage,
            errorMessage = errorMessage,
        )
    }
}
