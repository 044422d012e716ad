/*
 * Builds the profile editor as a Compose screen whose form lives in remembered MutableState values
 * that the top-level helpers below read and write. On entry the profile is fetched and copied into
 * those states. Picking an avatar or background uploads it at once and stores the returned file id
 * and URL, keeping the local URI as a preview. Saving checks the nickname, sends every field with
 * blanks turned into nulls, fetches the profile again and passes it to onSaved. The save button
 * stays disabled until a load has succeeded and while a load or save runs.
 */
package com.talnovik.triptz.feature.profile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.talnovik.triptz.core.network.toUploadFilePayload
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Edits the signed-in user's profile: avatar and background (uploaded as soon as they are
 * picked), nickname, real name, bio, phone and email. Saving sends the whole form and hands the
 * reloaded profile back.
 */
@Composable
fun ProfileEditorScreen(
    profileRepository: ProfileRepository,
    onBack: () -> Unit,
    onSaved: (MyProfileDetail) -> Unit,
) {
    // uploadProfileImage needs the context to read the picked image's bytes from its URI.
    val context = LocalContext.current
    // Loads, uploads and saves all run in this scope, which belongs to the screen's composition,
    // so leaving the screen cancels any of them still running.
    val coroutineScope = rememberCoroutineScope()
    // Starts true so the first frame shows the spinner, not an empty form, before the fetch
    // begins.
    val isLoading = remember { mutableStateOf(true) }
    val isSaving = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Non-null only after a successful load; it enables the save button and hides the retry
    // button.
    val savedProfile = remember { mutableStateOf<MyProfileDetail?>(null) }
    val nickName = remember { mutableStateOf("") }
    val realName = remember { mutableStateOf("") }
    val bio = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    // avatar and backgroundImage hold the file ids sent on save, while the two Url states hold the
    // addresses used to show the current images.
    val avatar = remember { mutableStateOf("") }
    val avatarUrl = remember { mutableStateOf<String?>(null) }
    val backgroundImage = remember { mutableStateOf("") }
    val backgroundImageUrl = remember { mutableStateOf<String?>(null) }
    // Preview URIs point at the locally picked image and are shown ahead of the server URL until a
    // reload clears them.
    val avatarPreviewUri = remember { mutableStateOf<Uri?>(null) }
    val backgroundPreviewUri = remember { mutableStateOf<Uri?>(null) }
    val avatarUploaded = remember { mutableStateOf(false) }
    val backgroundUploaded = remember { mutableStateOf(false) }
    val avatarMessage = remember { mutableStateOf<String?>(null) }
    val backgroundMessage = remember { mutableStateOf<String?>(null) }
    // Background upload errors have their own state, shown in the background row, whereas avatar
    // upload errors go to the screen-wide errorMessage above the form.
    val backgroundErrorMessage = remember { mutableStateOf<String?>(null) }

    // Created once from the same states loadProfile takes, and called with no arguments both on
    // entry and from the retry button.
    val reload = remember {
        ProfileEditorScreenProfileEditorScreenClosure3x1x1x2x7x1x1(
            profileRepository, coroutineScope, isLoading, errorMessage, savedProfile, nickName, realName, bio,
            phone, email, avatar, avatarUrl, backgroundImage, backgroundImageUrl, avatarPreviewUri,
            backgroundPreviewUri, avatarUploaded, backgroundUploaded, backgroundMessage, backgroundErrorMessage,
        )
    }
    // Keyed on Unit, so it runs once each time the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // GetContent returns null when the user backs out of the picker, and then nothing is uploaded.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Uploads run in the screen scope; two quick picks start two uploads, and whichever
            // finishes last sets the form.
            coroutineScope.launch {
                uploadProfileImage(
                    context, profileRepository, uri, isBackground = false,
                    fileId = avatar, url = avatarUrl, previewUri = avatarPreviewUri, uploaded = avatarUploaded,
                    message = avatarMessage, errorMessage = errorMessage,
                )
            }
        }
    }
    val backgroundPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            coroutineScope.launch {
                // Same flow as the avatar, except that the endpoint and fallback name differ and
                // failures land in backgroundErrorMessage.
                uploadProfileImage(
                    context, profileRepository, uri, isBackground = true,
                    fileId = backgroundImage, url = backgroundImageUrl, previewUri = backgroundPreviewUri,
                    uploaded = backgroundUploaded, message = backgroundMessage, errorMessage = backgroundErrorMessage,
                )
            }
        }
    }

    // System back and the top-bar arrow share onBack, so both close the editor without saving.
    BackHandler(onBack = onBack)

    // imePadding shrinks the surface by the keyboard's height, so the bottom of the form is not
    // hidden under the keyboard.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .testTag("profile-editor"),
        color = TriptzColors.backgroundSecondary,
    ) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(4.dp)) {
                IconButton(onClick = onBack, modifier = Modifier.testTag("profile-editor-back")) {
                    TriptzBrandIcon(TriptzBrandIcons.Back, contentDescription = "返回", tint = TriptzColors.textPrimary)
                }
                Text(
                    text = "编辑资料",
                    modifier = Modifier.weight(1f),
                    color = TriptzColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Enabled only after a successful load and while nothing is loading or saving, so
                // a second tap cannot send a duplicate update while one is in flight.
                TextButton(
                    onClick = {
                        saveProfile(
                            profileRepository, coroutineScope, isSaving, errorMessage, nickName, realName, bio,
                            phone, email, avatar, backgroundImage, onSaved,
                        )
                    },
                    enabled = !isLoading.value && !isSaving.value && savedProfile.value != null,
                    modifier = Modifier.testTag("profile-editor-save"),
                ) { Text(if (isSaving.value) "保存中" else "保存") }
            }
            // While loading, only the header row and a centred spinner are drawn, and the early
            // return skips the form entirely.
            if (isLoading.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = TriptzColors.brandGreen)
                }
                return@Column
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // One error line serves load, save and avatar-upload failures. The retry button
                // appears only while no profile has loaded yet, so after a failed save or upload
                // the form is left as it is.
                errorMessage.value?.let { message ->
                    Text(message, color = TriptzColors.danger, modifier = Modifier.testTag("profile-editor-error"))
                    if (savedProfile.value == null) {
                        Button(onClick = reload, modifier = Modifier.testTag("profile-editor-retry")) { Text("重新加载") }
                    }
                }
                // The local preview wins over the server URL, so a just-uploaded avatar shows
                // before it is saved. With neither, the circle stays an empty tinted disc.
                ProfileImagePickerRow(
                    title = "头像",
                    imageModel = avatarPreviewUri.value ?: avatarUrl.value,
                    message = avatarMessage.value,
                    tag = "profile-editor-avatar",
                    onPick = { avatarPicker.launch("image/*") },
                )
                // For the background row, an upload error outranks the progress or success note.
                ProfileImagePickerRow(
                    title = "背景图",
                    imageModel = backgroundPreviewUri.value ?: backgroundImageUrl.value,
                    message = backgroundErrorMessage.value ?: backgroundMessage.value,
                    tag = "profile-editor-background",
                    onPick = { backgroundPicker.launch("image/*") },
                )
                // Each is built from one form field's state and invoked in place, so the text
                // fields follow the two image rows in this order.
                ProfileEditorScreenProfileEditorScreenClosure3x1x1x2x8(nickName)()
                ProfileEditorScreenProfileEditorScreenClosure3x1x1x2x9(realName)()
                ProfileEditorScreenProfileEditorScreenClosure3x1x1x2x10(bio)()
                ProfileEditorScreenProfileEditorScreenClosure3x1x1x2x11(phone)()
                ProfileEditorScreenProfileEditorScreenClosure3x1x1x2x12(email)()
            }
        }
    }
}

/**
 * A tappable card for one image slot: a circular thumbnail, a title and a status line that falls
 * back to the default hint when message is null. Tapping anywhere on the card calls onPick.
 */
@Composable
private fun ProfileImagePickerRow(
    title: String,
    imageModel: Any?,
    message: String?,
    tag: String,
    onPick: () -> Unit,
) {
    // clickable comes before padding, so the padded area also takes the tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TriptzColors.backgroundPrimary, RoundedCornerShape(16.dp))
            .clickable(onClick = onPick)
            .padding(12.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(TriptzColors.brandGreenTint),
        ) {
            // A null model draws nothing, leaving the tinted circle as the placeholder.
            if (imageModel != null) {
                AsyncImage(model = imageModel, contentDescription = title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text(title, color = TriptzColors.textPrimary, fontWeight = FontWeight.SemiBold)
            // The status line has its own tag made from the row's tag, for example
            // "profile-editor-avatar-message".
            Text(
                text = message ?: "点击更换",
                modifier = Modifier.testTag("$tag-message"),
                color = TriptzColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A text field with a character limit: input past [limit] is cut, and a helper line with a
 * counter sits under it.
 */
@Composable
internal fun ProfileEditorLimitedTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    tag: String,
    limit: Int,
    helper: String,
    helperTag: String,
    counterTag: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Truncating inside onValueChange keeps the state from ever going past limit. With limit
        // 3, pasting "abcdef" stores "abc". take rejects a negative count, so limit must be zero
        // or more.
        OutlinedTextField(
            value = value,
            onValueChange = { onValueChange(it.take(limit)) },
            modifier = Modifier.fillMaxWidth().testTag(tag),
            placeholder = { Text(label) },
        )
        Row(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = helper,
                modifier = Modifier.weight(1f).testTag(helperTag),
                color = TriptzColors.textTertiary,
                style = MaterialTheme.typography.bodySmall,
            )
            // String.length counts UTF-16 units, so a character outside the Basic Multilingual
            // Plane adds two to the counter.
            Text(
                text = "${value.length}/$limit",
                modifier = Modifier.testTag(counterTag),
                color = TriptzColors.textTertiary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A single-line field of fixed 56 dp height with the given keyboard type. Unlike
 * ProfileEditorLimitedTextField, it passes input through unchanged, so any filtering is left to
 * onValueChange.
 */
@Composable
internal fun ProfileEditorTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    tag: String,
    keyboardType: KeyboardType,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().height(56.dp).testTag(tag),
        placeholder = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/**
 * Keeps digits and one leading "+", at most 16 characters (a "+" and the 15 digits of the
 * longest international number).
 */
internal fun sanitizeEditableProfilePhone(raw: String): String {
    // For example, " +12 (345) 678" keeps the digits "12345678". After its leading spaces are
    // trimmed the raw text starts with "+", so the result is "+12345678". A "+" anywhere else is
    // dropped along with the other non-digits.
    val digits = raw.filter(Char::isDigit)
    // take(16) is applied after the prefix is added, so with a "+" at most 15 digits remain, and a
    // 20-digit input without one keeps its first 16.
    return (if (raw.trimStart().startsWith("+")) "+$digits" else digits).take(16)
}

/**
 * Loads the profile into the editor's fields; a reload drops image choices not yet saved.
 */
internal fun loadProfile(
    profileRepository: ProfileRepository,
    coroutineScope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    savedProfile: MutableState<MyProfileDetail?>,
    nickName: MutableState<String>,
    realName: MutableState<String>,
    bio: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    avatar: MutableState<String>,
    avatarUrl: MutableState<String?>,
    backgroundImage: MutableState<String>,
    backgroundImageUrl: MutableState<String?>,
    avatarPreviewUri: MutableState<Uri?>,
    backgroundPreviewUri: MutableState<Uri?>,
    avatarUploaded: MutableState<Boolean>,
    backgroundUploaded: MutableState<Boolean>,
    backgroundMessage: MutableState<String?>,
    backgroundErrorMessage: MutableState<String?>,
) {
    // The fetch runs in the screen's scope, and the states are written from this coroutine as soon
    // as it returns.
    coroutineScope.launch {
        // Setting isLoading hides the form and disables save until the fetch ends. Clearing
        // errorMessage removes any earlier error along with its retry button.
        isLoading.value = true
        errorMessage.value = null
        // Every load here asks for a forced refresh.
        runCatching { profileRepository.getMyProfile(forceRefresh = true) }
            .onSuccess { profile ->
                savedProfile.value = profile
                nickName.value = profile.nickName
                // Optional fields become empty strings so the text fields never hold null;
                // saveProfile turns blanks back into null.
                realName.value = profile.realName.orEmpty()
                bio.value = profile.bio.orEmpty()
                // The stored phone passes through sanitizeEditableProfilePhone, so "+12 345" loads
                // as "+12345".
                phone.value = sanitizeEditableProfilePhone(profile.phone.orEmpty())
                email.value = profile.email.orEmpty()
                avatar.value = profile.avatar.orEmpty()
                avatarUrl.value = profile.avatarUrl
                backgroundImage.value = profile.backgroundImage.orEmpty()
                backgroundImageUrl.value = profile.backgroundImageUrl
                // Clearing previews and upload flags makes a reload show the server images again.
                // Any picked image not yet saved is dropped, since the file ids above were
                // overwritten too.
                avatarPreviewUri.value = null
                backgroundPreviewUri.value = null
                avatarUploaded.value = false
                backgroundUploaded.value = false
                // Only the background messages are reset here; the avatar message is not among the
                // parameters and keeps its text.
                backgroundMessage.value = null
                backgroundErrorMessage.value = null
            }
            .onFailure { error -> errorMessage.value = error.toUserMessage("资料加载失败，请稍后重试") }
        // Cleared on both paths. On failure the fields and savedProfile keep their previous
        // values, so a failed first load leaves savedProfile null and the retry button visible.
        isLoading.value = false
    }
}

/**
 * Uploads a picked avatar or background; the returned file id is what a save then stores.
 */
internal suspend fun uploadProfileImage(
    context: Context,
    profileRepository: ProfileRepository,
    uri: Uri,
    isBackground: Boolean,
    fileId: MutableState<String>,
    url: MutableState<String?>,
    previewUri: MutableState<Uri?>,
    uploaded: MutableState<Boolean>,
    message: MutableState<String?>,
    errorMessage: MutableState<String?>,
) {
    // A new pick clears the previous error first, and the status line shows the in-progress text
    // until the upload ends.
    errorMessage.value = null
    message.value = "上传中…"
    runCatching {
        // Reads the picked URI into a file name, MIME type and bytes, passing requireImage = true
        // and a name chosen by slot. A throw here is caught the same way as an upload failure.
        val payload = context.toUploadFilePayload(uri, requireImage = true, fallbackName = if (isBackground) "background" else "avatar")
        // isBackground picks the endpoint; both return the same result type, whose url may be
        // null.
        if (isBackground) {
            profileRepository.uploadBackgroundImage(payload.fileName, payload.mimeType, payload.bytes)
        } else {
            profileRepository.uploadAvatar(payload.fileName, payload.mimeType, payload.bytes)
        }
    }.onSuccess { result ->
        fileId.value = result.fileId
        url.value = result.url
        // Storing the local URI lets the row show the picked image even when the returned url is
        // null.
        previewUri.value = uri
        uploaded.value = true
        message.value = "已上传，保存后生效"
    }.onFailure { error ->
        message.value = null
        errorMessage.value = error.toUserMessage("图片上传失败，请重试")
    }
}

/**
 * Checks the nickname, then sends the whole form and, on success, hands the freshly fetched
 * profile to onSaved.
 */
private fun saveProfile(
    profileRepository: ProfileRepository,
    coroutineScope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    nickName: MutableState<String>,
    realName: MutableState<String>,
    bio: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    avatar: MutableState<String>,
    backgroundImage: MutableState<String>,
    onSaved: (MyProfileDetail) -> Unit,
) {
    // The trimmed nickname is captured before the launch, while the other fields are read when the
    // request is built inside the coroutine.
    val nick = nickName.value.trim()
    // A blank nickname stops here with a message and no request, and isSaving is never set.
    if (nick.isEmpty()) {
        errorMessage.value = "请输入昵称"
        return
    }
    // isSaving is set before the launch, so the save button turns disabled and shows the saving
    // label on the next frame.
    isSaving.value = true
    errorMessage.value = null
    coroutineScope.launch {
        runCatching {
            // Blank text becomes null: a real name of "  " trims to "" and is sent as null. Phone,
            // avatar and backgroundImage are not trimmed, only turned into null when empty.
            profileRepository.updateMyProfile(
                UpdateMyProfileRequest(
                    nickName = nick,
                    realName = realName.value.trim().ifEmpty { null },
                    bio = bio.value.trim().ifEmpty { null },
                    phone = phone.value.ifEmpty { null },
                    email = email.value.trim().ifEmpty { null },
                    avatar = avatar.value.ifEmpty { null },
                    backgroundImage = backgroundImage.value.ifEmpty { null },
                ),
            )
            // The profile is fetched again after the update so onSaved gets the server's view. If
            // this second call throws, the error message shows and onSaved is not called, even
            // though the update call returned.
            profileRepository.getMyProfile(forceRefresh = true)
        }.onSuccess(onSaved)
            .onFailure { error -> errorMessage.value = error.toUserMessage("保存失败，请稍后重试") }
        // Reset on both paths, so the button comes back after either a success or a failure.
        isSaving.value = false
    }
}
