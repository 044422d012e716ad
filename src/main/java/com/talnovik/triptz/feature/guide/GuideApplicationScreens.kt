/*
 * Runs the guide admission flow in Compose: GuideApplicationFlow picks a screen from the
 * destination, and each screen reports the next destination, or null to leave. The intro looks for
 * an existing application and forwards to its status. The form keeps every field, upload and error
 * in remembered states, which its section content and the top-level handleBack and
 * submitApplication functions read and write. Uploads go through one system picker aimed by the
 * activeUpload state. Submitting validates the form, posts the request and reads the application
 * back for the status screen, which pull-to-refresh then updates.
 */
package com.talnovik.triptz.feature.guide

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.network.toUploadFilePayload
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.ui.component.TriptzPullToRefreshContainer
import com.talnovik.triptz.ui.theme.TriptzColors
import java.net.URLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The five admission stages shown on the intro. */
internal val GuideApplicationSteps = listOf("提交资料", "资料初审", "身份核验", "审核通过", "接单设置")

internal val GuideApplicationImageContentTypes = listOf("image/jpeg", "image/png", "image/webp")

internal val GuideApplicationDocumentContentTypes = listOf("image/jpeg", "image/png", "image/webp", "application/pdf")

/** The upload slot the file picker is currently filling. */
data class GuideApplicationUploadTarget(
    val slot: String,
    val acceptedContentTypes: List<String>,
)

/**
 * Returns the given empty text when there are no files, otherwise a count line; three files give
 * 已上传 3 个文件.
 */
internal fun List<GuideFileReference>.toGuideUploadSubtitle(emptyText: String): String =
    if (isEmpty()) emptyText else "已上传 $size 个文件"

/**
 * Removes the given keys from the error map, and writes the state only when at least one key is
 * present, so an unchanged map causes no new state write.
 */
internal fun MutableState<Map<String, String>>.clearFieldErrors(vararg keys: String) {
    if (keys.any { it in value }) value = value - keys.toSet()
}

/**
 * Guide application entry from the profile: intro, form, status, and the guide centre once the
 * application is approved. A null destination change means the flow is left.
 */
@Composable
fun GuideApplicationFlow(
    guideRepository: GuideRepository,
    regionRepository: RegionRepository,
    destination: GuideApplicationDestination,
    onOpenChat: (String) -> Unit = {},
    onDestinationChange: (GuideApplicationDestination?) -> Unit,
) {
    // Each branch maps its screen's callbacks to destinations, and null means the whole flow is
    // left. The centre branch rewraps every inner destination with the same application, and an
    // inner null becomes null here.
    when (destination) {
        GuideApplicationDestination.Intro -> GuideApplicationIntroScreen(
            guideRepository = guideRepository,
            onBack = { onDestinationChange(null) },
            onApply = { onDestinationChange(GuideApplicationDestination.Form) },
            onOpenStatus = { onDestinationChange(GuideApplicationDestination.Status(it)) },
        )
        // Backing out of the form returns to the intro instead of leaving the flow.
        GuideApplicationDestination.Form -> GuideApplicationFormScreen(
            guideRepository = guideRepository,
            regionRepository = regionRepository,
            onBack = { onDestinationChange(GuideApplicationDestination.Intro) },
            onSubmitted = { onDestinationChange(GuideApplicationDestination.Status(it)) },
        )
        is GuideApplicationDestination.Status -> GuideApplicationStatusScreen(
            guideRepository = guideRepository,
            initialApplication = destination.application,
            onBack = { onDestinationChange(null) },
            onEdit = { onDestinationChange(GuideApplicationDestination.Form) },
            onCompleteSetup = {
                onDestinationChange(GuideApplicationDestination.Center(GuideCenterDestination.Profile, destination.application))
            },
            onEnterCenter = {
                onDestinationChange(GuideApplicationDestination.Center(GuideCenterDestination.Home, destination.application))
            },
        )
        is GuideApplicationDestination.Center -> GuideCenterFlow(
            guideRepository = guideRepository,
            regionRepository = regionRepository,
            destination = destination.destination,
            onDestinationChange = { next ->
                onDestinationChange(next?.let { GuideApplicationDestination.Center(it, destination.application) })
            },
            onOpenChat = onOpenChat,
        )
    }
}

/**
 * Shows the intro while it looks for an existing application; isChecking starts true and is handed
 * with any error to the intro content.
 */
@Composable
private fun GuideApplicationIntroScreen(
    guideRepository: GuideRepository,
    onBack: () -> Unit,
    onApply: () -> Unit,
    onOpenStatus: (GuideApplicationPreview) -> Unit,
) {
    val isChecking = remember { mutableStateOf(true) }
    val checkError = remember { mutableStateOf<String?>(null) }
    // An existing application goes straight to its status; otherwise the intro stays.
    LaunchedEffect(guideRepository) {
        // A found application navigates straight to its status, and null keeps the intro. A
        // failure also keeps the intro and stores a readable message, with a fallback text.
        runCatching { guideRepository.getMyGuideApplication() }
            .onSuccess { application -> application?.let { onOpenStatus(it.toGuideApplicationPreview()) } }
            .onFailure { error -> checkError.value = error.toUserMessage("申请进度读取失败，请稍后重试") }
        // Cleared after success, absence or failure alike.
        isChecking.value = false
    }
    // System back leaves the flow, the same as the header arrow given onBack below.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TriptzColors.backgroundSecondary)
            .verticalScroll(rememberScrollState())
            .testTag("guide-application-intro"),
    ) {
        GuidePageHeader("成为向导", "准入申请", "guide-application-intro-header", onBack)
        GuidePageSurface {
            GuideApplicationScreensGuideApplicationIntroScreenClosure1x1x1(isChecking.value, checkError.value, onApply)(this)
        }
    }
}

/**
 * Keeps every field, file and error in state remembered by this composable, so leaving the screen
 * drops what was entered, as the leave dialog warns.
 */
@Composable
private fun GuideApplicationFormScreen(
    guideRepository: GuideRepository,
    regionRepository: RegionRepository,
    onBack: () -> Unit,
    onSubmitted: (GuideApplicationPreview) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val displayName = remember { mutableStateOf("") }
    val bio = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val regionCodes = remember { mutableStateOf<List<String>>(emptyList()) }
    val regionNames = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val languageCodes = remember { mutableStateOf<List<String>>(emptyList()) }
    // Starts from the built-in language list and is replaced only by a non-empty list from the
    // server.
    val languageOptions = remember { mutableStateOf(GuideFallbackLanguageOptions) }
    val avatarFile = remember { mutableStateOf<GuideFileReference?>(null) }
    val identityFiles = remember { mutableStateOf<List<GuideFileReference>>(emptyList()) }
    val criminalRecordFiles = remember { mutableStateOf<List<GuideFileReference>>(emptyList()) }
    val portfolioFiles = remember { mutableStateOf<List<GuideFileReference>>(emptyList()) }
    // Stays null until the upload contracts load; while it is null, no slot has a file cap.
    val uploadContracts = remember { mutableStateOf<List<GuideUploadContract>?>(null) }
    // Names the slot the picker is opened for. Setting it launches the picker through the effect
    // below, and it is reset to null after every pick, cancel or back press.
    val activeUpload = remember { mutableStateOf<GuideApplicationUploadTarget?>(null) }
    val isUploading = remember { mutableStateOf(false) }
    val uploadError = remember { mutableStateOf<String?>(null) }
    val submitError = remember { mutableStateOf<String?>(null) }
    val submitFeedback = remember { mutableStateOf<String?>(null) }
    // Maps field key to message. It is replaced wholesale on each submit attempt and trimmed per
    // key as uploads fill the required slots.
    val fieldErrors = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val isSubmitting = remember { mutableStateOf(false) }
    val showBackConfirmDialog = remember { mutableStateOf(false) }

    // Loads options and contracts one after the other. A failure of either is ignored, leaving the
    // fallback languages or no file caps.
    LaunchedEffect(guideRepository) {
        runCatching { guideRepository.getGuideSupportOptions() }
            .onSuccess { options -> options.languages.takeIf { it.isNotEmpty() }?.let { languageOptions.value = it } }
        runCatching { guideRepository.getGuideUploadContracts() }
            .onSuccess { contracts -> uploadContracts.value = contracts.contracts }
    }

    // One launcher serves every slot, because the slot is read from activeUpload when the result
    // arrives. A cancelled pick or a missing target only clears the target.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val target = activeUpload.value
        if (uri == null || target == null) {
            activeUpload.value = null
            return@rememberLauncherForActivityResult
        }
        // The upload runs in the screen's scope, and isUploading blocks both new picks and leaving
        // the form until it ends.
        scope.launch {
            isUploading.value = true
            uploadError.value = null
            runCatching {
                // The file name falls back to the URI's last path segment, and then to the slot
                // name.
                val payload = context.toUploadFilePayload(uri, fallbackName = uri.lastPathSegment ?: target.slot)
                // A file without a reported type is judged by its name.
                val mimeType = payload.mimeType.takeUnless { it == "application/octet-stream" }
                    ?: URLConnection.guessContentTypeFromName(payload.fileName) ?: payload.mimeType
                // The picker filter is broad, so the type is checked here. For example, a file
                // whose name guesses as application/pdf fails for an image-only slot, and a type
                // still unknown after guessing stays application/octet-stream and fails too.
                require(mimeType in target.acceptedContentTypes) { "文件格式不支持，请重新选择" }
                guideRepository.uploadMyGuideAsset(target.slot, payload.fileName, mimeType, payload.bytes, null)
            }.onSuccess { file ->
                when (target.slot) {
                    "application-avatar" -> avatarFile.value = file
                    "application-identity-document" -> {
                        // Document slots add to their list, while the avatar slot above replaces
                        // its single file. Each required slot clears its own field error once it
                        // holds a file.
                        identityFiles.value = identityFiles.value + file
                        fieldErrors.clearFieldErrors(GuideFormFieldKeys.IdentityFiles)
                    }
                    "application-criminal-record-document" -> {
                        criminalRecordFiles.value = criminalRecordFiles.value + file
                        fieldErrors.clearFieldErrors(GuideFormFieldKeys.CriminalRecordFiles)
                    }
                    "application-portfolio" -> portfolioFiles.value = portfolioFiles.value + file
                }
                // A successful upload also clears an earlier submit error message.
                submitError.value = null
            }.onFailure { error ->
                uploadError.value = if (error is IllegalArgumentException) error.message else error.toUserMessage("上传失败，请稍后重试")
            }
            // Format failures from require show their own message, and other errors get a readable
            // message with a fallback text. Both flags reset either way. Clearing activeUpload
            // lets the same slot be picked again, since setting an equal target would not change
            // the state or the effect key.
            isUploading.value = false
            activeUpload.value = null
        }
    }
    // Picking a slot opens the system picker for that slot's content types.
    LaunchedEffect(activeUpload.value) {
        val target = activeUpload.value
        if (target != null && !isUploading.value) picker.launch(if (target.acceptedContentTypes.all { it.startsWith("image/") }) "image/*" else "*/*")
    }

    // Recomputed on every recomposition. Whitespace-only text does not count as a change, while
    // any chosen region, language or file does.
    val hasChanges = displayName.value.isNotBlank() || bio.value.isNotBlank() || phone.value.isNotBlank() ||
        regionCodes.value.isNotEmpty() || languageCodes.value.isNotEmpty() || avatarFile.value != null ||
        identityFiles.value.isNotEmpty() || criminalRecordFiles.value.isNotEmpty() || portfolioFiles.value.isNotEmpty()
    // One back action serves both the system back and the header arrow, so both go through the
    // unsaved-changes check.
    val onBackPressed = GuideApplicationScreensGuideApplicationFormScreenClosure3x1x1x1x1(
        hasChanges, onBack, activeUpload, isUploading, showBackConfirmDialog,
    )
    BackHandler(onBack = onBackPressed)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TriptzColors.backgroundSecondary)
            .verticalScroll(rememberScrollState())
            .testTag("guide-application-form"),
    ) {
        GuidePageHeader("准入申请", "三步完成资料提交", "guide-application-form-header", onBackPressed) {
            GuideApplicationScreensGuideApplicationFormScreenClosure3x1x1x2(isSubmitting)()
        }
        GuidePageSurface {
            // The form states are passed in as the same MutableState objects, so edits made by the
            // section content show up in hasChanges and in the upload and back logic here.
            GuideApplicationScreensGuideApplicationFormScreenClosure3x1x1x3(
                displayName, bio, phone, regionCodes, languageCodes, identityFiles, criminalRecordFiles,
                guideRepository, scope, avatarFile, portfolioFiles, onSubmitted, submitError, fieldErrors,
                regionRepository, regionNames, languageOptions, uploadContracts, activeUpload, uploadError,
                isSubmitting, submitFeedback,
            )(this)
        }
    }
    // Confirming hides the dialog and then calls onBack. Dismissing only hides it and keeps
    // everything entered.
    if (showBackConfirmDialog.value) {
        GuideConfirmDialog(
            title = "放弃填写？",
            message = "已填写的申请资料不会保存",
            confirmText = "放弃",
            dismissText = "继续填写",
            onConfirm = {
                showBackConfirmDialog.value = false
                onBack()
            },
            onDismiss = { showBackConfirmDialog.value = false },
        )
    }
}

/** Leaves the form at once when nothing was entered; otherwise asks first. An upload in flight blocks leaving. */
internal fun handleBack(
    hasChanges: Boolean,
    onBack: () -> Unit,
    activeUpload: MutableState<GuideApplicationUploadTarget?>,
    isUploading: MutableState<Boolean>,
    showBackConfirmDialog: MutableState<Boolean>,
) {
    // While a file is being sent, back is ignored: no dialog opens and nothing navigates.
    if (isUploading.value) return
    // Drops any pending upload target before leaving or asking, so a later pick of the same slot
    // changes the effect key again.
    activeUpload.value = null
    // With nothing entered, onBack runs at once. Otherwise the dialog flag is raised and
    // GuideConfirmDialog takes the decision.
    if (hasChanges) showBackConfirmDialog.value = true else onBack()
}

/** Validates the form, submits the application and reads it back for the status screen. */
internal fun submitApplication(
    guideRepository: GuideRepository,
    scope: CoroutineScope,
    isSubmittingState: MutableState<Boolean>,
    displayNameState: MutableState<String>,
    bioState: MutableState<String>,
    phoneState: MutableState<String>,
    selectedRegionCodesState: MutableState<List<String>>,
    selectedLanguageCodesState: MutableState<List<String>>,
    identityFilesState: MutableState<List<GuideFileReference>>,
    criminalRecordFilesState: MutableState<List<GuideFileReference>>,
    fieldErrorsState: MutableState<Map<String, String>>,
    submitFeedbackState: MutableState<String?>,
    submitErrorState: MutableState<String?>,
    avatarFileState: MutableState<GuideFileReference?>,
    portfolioFilesState: MutableState<List<GuideFileReference>>,
    onSubmitted: (GuideApplicationPreview) -> Unit,
) {
    // Taps during a running submission are ignored. The flag is set synchronously before the
    // coroutine starts, so a second tap in the same frame is rejected too.
    if (isSubmittingState.value) return
    // Only the fields this form collects come from state; the other inputs of the shared
    // validation input, such as slug and the rates, are given empty strings.
    val validation = validateGuideApplicationForm(
        GuideApplicationValidationInput(
            displayName = displayNameState.value,
            slug = "",
            bio = bioState.value,
            hourlyRate = "",
            currency = "",
            minHours = "",
            maxHours = "",
            leadTime = "",
            partySize = "",
            phone = phoneState.value,
            timeZoneId = "",
            selectedRegionCodes = selectedRegionCodesState.value,
            selectedLanguageCodes = selectedLanguageCodesState.value,
            identityFileCount = identityFilesState.value.size,
            criminalRecordFileCount = criminalRecordFilesState.value.size,
        ),
    )
    // Errors from the previous attempt are replaced, not merged, so fields fixed since then lose
    // their marks here. Any error stops the submit before a request is made.
    fieldErrorsState.value = validation.fieldErrors
    if (validation.fieldErrors.isNotEmpty()) {
        submitErrorState.value = "请先补全标记的资料"
        return
    }
    isSubmittingState.value = true
    submitErrorState.value = null
    scope.launch {
        runCatching {
            // Name and bio are trimmed, blank codes are dropped, and every whitespace character is
            // removed from the phone, so 12 34 56 becomes 123456. A missing avatar goes as a null
            // id, and service setup is always deferred.
            guideRepository.applyGuide(
                ApplyGuideRequest(
                    displayName = displayNameState.value.trim(),
                    bio = bioState.value.trim(),
                    avatarFileId = avatarFileState.value?.fileId,
                    serviceRegionCodes = selectedRegionCodesState.value.filter { it.isNotBlank() },
                    languageCodes = selectedLanguageCodesState.value.filter { it.isNotBlank() },
                    contactPhone = phoneState.value.filterNot { it.isWhitespace() },
                    identityDocumentFileIds = identityFilesState.value.map { it.fileId },
                    criminalRecordDocumentFileIds = criminalRecordFilesState.value.map { it.fileId },
                    portfolioFileIds = portfolioFilesState.value.map { it.fileId },
                    deferServiceSetup = true,
                ),
            )
            // The application is read back inside the same runCatching, so a failure of either the
            // apply call or the read lands in onFailure.
            guideRepository.getMyGuideApplication()
        }.onSuccess { application ->
            submitFeedbackState.value = "申请已提交"
            // A null read-back still sets the success feedback, but the screen stays on the form.
            application?.let { onSubmitted(it.toGuideApplicationPreview()) }
        }.onFailure { error ->
            submitErrorState.value = error.toUserMessage("提交失败，请稍后重试")
        }
        // Reset after success or failure, which allows another submit.
        isSubmittingState.value = false
    }
}

/**
 * Seeds the shown application from the destination, and after that only pull-to-refresh updates
 * it.
 */
@Composable
private fun GuideApplicationStatusScreen(
    guideRepository: GuideRepository,
    initialApplication: GuideApplicationPreview,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onCompleteSetup: () -> Unit,
    onEnterCenter: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val application = remember { mutableStateOf(initialApplication) }
    val isRefreshing = remember { mutableStateOf(false) }
    val refreshError = remember { mutableStateOf<String?>(null) }
    // A refresh that returns null keeps the current preview but clears any error. A failure keeps
    // the preview and sets the error text handed to the content.
    val refresh: () -> Unit = {
        scope.launch {
            isRefreshing.value = true
            runCatching { guideRepository.getMyGuideApplication() }
                .onSuccess { detail ->
                    detail?.let { application.value = it.toGuideApplicationPreview() }
                    refreshError.value = null
                }
                .onFailure { error -> refreshError.value = error.toUserMessage("申请状态刷新失败") }
            isRefreshing.value = false
        }
    }
    // Back here leaves the whole flow, since GuideApplicationFlow maps this onBack to null.
    BackHandler(onBack = onBack)
    TriptzPullToRefreshContainer(
        refreshing = isRefreshing.value,
        onRefresh = refresh,
        modifier = Modifier
            .fillMaxSize()
            .background(TriptzColors.backgroundSecondary)
            .testTag("guide-application-status"),
        testTag = "guide-application-status-refresh",
    ) {
        GuideApplicationScreensGuideApplicationStatusScreenClosure1x1(
            application.value, onBack, refreshError.value, onEdit, onCompleteSetup, onEnterCenter,
        )(this)
    }
}

/**
 * Tapping outside or pressing back counts as dismiss, and only the confirm button runs onConfirm.
 */
@Composable
internal fun GuideConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    dismissText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = { Text(message) },
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.testTag("guide-confirm-dialog-confirm")) {
                // The confirm label uses the like colour in bold, so it stands apart from the
                // dismiss label.
                Text(confirmText, color = TriptzColors.like, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("guide-confirm-dialog-dismiss")) {
                GuideApplicationScreensGuideConfirmDialogClosure2x1x1x1x1(dismissText)(this)
            }
        },
    )
}

/**
 * Intro hero: an eyebrow chip, then the title, the body and a footer line in brand green. The
 * status overload below takes a fifth status parameter, and calls pick an overload by their
 * arguments.
 */
@Composable
internal fun GuideApplicationHeroCard(
    title: String,
    body: String,
    footer: String,
    eyebrow: String,
) {
    GuideSurfaceCard(modifier = Modifier.testTag("guide-application-hero")) {
        GuideTagChip(eyebrow)
        Text(title, color = TriptzColors.textPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(body, color = TriptzColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        Text(footer, color = TriptzColors.brandGreenDark, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
    }
}

/** The status hero: who applied, where the review stands and the reviewer's remark. */
@Composable
internal fun GuideApplicationHeroCard(
    displayName: String,
    summary: String,
    reviewRemark: String,
    statusText: String,
    status: GuideApplicationStatusPreview,
) {
    GuideSurfaceCard(modifier = Modifier.testTag("guide-application-status-hero")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                displayName,
                color = TriptzColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Only a rejected status shows its label in the like colour; every other status uses
            // brand green.
            Text(
                statusText,
                color = if (status == GuideApplicationStatusPreview.Rejected) TriptzColors.like else TriptzColors.brandGreenDark,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.testTag("guide-application-status-text"),
            )
        }
        Text(summary, color = TriptzColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
        Text(reviewRemark, color = TriptzColors.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Fills every step up to and including activeIndex. With activeIndex 2 and five steps, the first
 * three are filled and the last two stay plain; a negative index fills none. Labels are numbered
 * from 1.
 */
@Composable
internal fun GuideApplicationStepStrip(
    steps: List<String>,
    activeIndex: Int,
    modifier: Modifier = Modifier,
) {
    // Each step gets an equal share of the row through weight(1f), so long labels wrap inside
    // their own cell.
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        steps.forEachIndexed { index, step ->
            val active = index <= activeIndex
            Text(
                text = "${index + 1} $step",
                color = if (active) Color.White else TriptzColors.textSecondary,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (active) TriptzColors.brandGreen else TriptzColors.backgroundPrimary)
                    .padding(horizontal = 4.dp, vertical = 6.dp),
            )
        }
    }
}

@Composable
internal fun GuideApplicationStageRow(stage: GuideApplicationStagePreview) {
    // The test tag carries the stage sequence, so each stage row can be found by its number.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("guide-application-stage-${stage.sequence}")) {
        Row {
            Text("${stage.sequence}. ${stage.name}", color = TriptzColors.textPrimary, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // A rejected stage shows its status in the like colour; all others use brand green.
            Text(stage.status, color = if (stage.isRejected) TriptzColors.like else TriptzColors.brandGreenDark, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
        }
        Text(stage.remark, color = TriptzColors.textSecondary, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
internal fun GuideApplicationInfoRow(label: String, value: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, color = TriptzColors.textSecondary, style = MaterialTheme.typography.labelSmall)
        Text(value, color = TriptzColors.textPrimary, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun GuideApplicationMaterialPill(title: String, detail: String) {
    // The title takes the remaining width, and the detail sits at the right at its natural width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(TriptzColors.brandGreenTint)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(title, color = TriptzColors.brandGreenDark, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text(detail, color = TriptzColors.textSecondary, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The defaults give a one-line field at least 56 dp tall; callers pass singleLine false and a
 * larger minHeight for multi-line input.
 */
@Composable
internal fun GuideApplicationInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    testTag: String,
    error: String?,
    minHeight: Dp = 56.dp,
    singleLine: Boolean = true,
) {
    // An error both marks the field and shows as red supporting text. With no error,
    // supportingText is null and no supporting line is drawn.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = singleLine,
        isError = error != null,
        supportingText = error?.let { { Text(it, color = TriptzColors.like) } },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .testTag(testTag),
    )
}

/**
 * One upload slot: its files, each removable, and the upload button. A slot whose contract caps
 * the file count stops offering uploads at the cap.
 */
@Composable
internal fun GuideApplicationUploadRow(
    title: String,
    subtitle: String,
    uploadButtonTag: String,
    simulateFixtureTag: String,
    slot: String,
    files: List<GuideFileReference>,
    acceptedContentTypes: List<String>,
    uploadContracts: List<GuideUploadContract>?,
    onUploadTargetChange: (GuideApplicationUploadTarget) -> Unit,
    onRemove: (GuideFileReference) -> Unit,
) {
    // The cap comes from the first contract for this slot. With contracts not loaded, or none for
    // the slot, uploads are unlimited; with maxFileCount 2 and two files, canUpload is false.
    val maxFiles = uploadContracts?.firstOrNull { it.slot == slot }?.maxFileCount
    val canUpload = maxFiles == null || files.size < maxFiles
    Column(modifier = Modifier.fillMaxWidth().testTag("$uploadButtonTag-row"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = TriptzColors.textPrimary, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                Text(subtitle, color = TriptzColors.textSecondary, style = MaterialTheme.typography.labelSmall)
            }
            // At the cap the button greys out and its click is disabled, but existing files stay
            // removable, so removing one lets the slot take uploads again.
            Text(
                text = "上传",
                color = if (canUpload) TriptzColors.brandGreenDark else TriptzColors.textTertiary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, TriptzColors.borderLight, RoundedCornerShape(12.dp))
                    .clickable(enabled = canUpload) { onUploadTargetChange(GuideApplicationUploadTarget(slot, acceptedContentTypes)) }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
                    .testTag(uploadButtonTag),
            )
        }
        // Each file row gets a tag built from the button tag and the file id; removing a file only
        // calls onRemove and leaves the list to the caller.
        files.forEach { file ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("$uploadButtonTag-file-${file.fileId}")) {
                Text(file.originalFileName, color = TriptzColors.textPrimary, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = { onRemove(file) }) { Text("移除", color = TriptzColors.like) }
            }
        }
    }
}

/** Chips for each option; tapping one toggles it and hands back the whole new code list. */
@Composable
internal fun GuideOptionMultiSelectField(
    title: String,
    selectedCodes: List<String>,
    options: List<GuideSupportOption>,
    inputFieldTag: String,
    onSelectedCodesChange: (List<String>) -> Unit,
    valueText: String? = null,
) {
    // Hands back a new list instead of changing selectedCodes, so the caller decides what to
    // store. valueText is shown only when it is not blank.
    Column(modifier = Modifier.fillMaxWidth().testTag(inputFieldTag), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = TriptzColors.textTertiary, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
        valueText?.takeIf { it.isNotBlank() }?.let { Text(it, color = TriptzColors.textSecondary, style = MaterialTheme.typography.labelSmall) }
        // Options are laid out four per row, so ten options give rows of 4, 4 and 2.
        options.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { option ->
                    val selected = option.code in selectedCodes
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (selected) TriptzColors.brandGreen else TriptzColors.backgroundPrimary)
                            .border(1.dp, TriptzColors.borderLight, RoundedCornerShape(999.dp))
                            .clickable {
                                // With [a, b] selected, tapping b hands back [a] and tapping c
                                // hands back [a, b, c]; a new code always goes to the end.
                                onSelectedCodesChange(if (selected) selectedCodes - option.code else selectedCodes + option.code)
                            }
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                            .testTag("$inputFieldTag-option-${option.code}")
                            .semantics { stateDescription = if (selected) "selected" else "unselected" },
                    ) {
                        Text(
                            option.displayName,
                            color = if (selected) Color.White else TriptzColors.textPrimary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
    }
}
