/*
 * Wraps profile loading as a no-argument callback that holds the repository, a coroutine scope and
 * every piece of editor state that loadProfile is given. Calling it forwards all of them to
 * loadProfile. Because the MutableState holders themselves are passed, any field, image state,
 * upload flag or message that loadProfile sets appears in the editor on the next recomposition.
 */
package com.talnovik.triptz.feature.profile

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Reference to loadProfile bound to the repository, scope and all editor state.
internal class ProfileEditorScreenProfileEditorScreenClosure3x1x1x2x7x1x1(
    private val profileRepository: ProfileRepository,
    private val coroutineScope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val savedProfile: MutableState<MyProfileDetail?>,
    private val nickName: MutableState<String>,
    private val realName: MutableState<String>,
    private val bio: MutableState<String>,
    private val phone: MutableState<String>,
    private val email: MutableState<String>,
    private val avatar: MutableState<String>,
    private val avatarUrl: MutableState<String?>,
    private val backgroundImage: MutableState<String>,
    private val backgroundImageUrl: MutableState<String?>,
    private val avatarPreviewUri: MutableState<Uri?>,
    private val backgroundPreviewUri: MutableState<Uri?>,
    private val avatarUploaded: MutableState<Boolean>,
    private val backgroundUploaded: MutableState<Boolean>,
    private val backgroundMessage: MutableState<String?>,
    private val backgroundErrorMessage: MutableState<String?>,
) : () -> Unit {
    /**
     * Many parameters share the type MutableState<String>, so swapping two of them positionally
     * would still compile. Keep the named arguments when editing this call.
     */
    override fun invoke() {
        loadProfile(
            profileRepository = profileRepository,
            coroutineScope = coroutineScope,
            isLoading = isLoading,
            errorMessage = errorMessage,
            savedProfile = savedProfile,
            nickName = nickName,
            realName = realName,
            bio = bio,
            phone = phone,
            email = email,
            avatar = avatar,
            avatarUrl = avatarUrl,
            backgroundImage = backgroundImage,
            backgroundImageUrl = backgroundImageUrl,
            avatarPreviewUri = avatarPreviewUri,
            backgroundPreviewUri = backgroundPreviewUri,
            avatarUploaded = avatarUploaded,
            backgroundUploaded = backgroundUploaded,
            backgroundMessage = backgroundMessage,
            backgroundErrorMessage = backgroundErrorMessage,
        )
    }
}
