/*
 * Shows a form for creating a new trip or editing an existing one, and saves it through an
 * optional repository. Every field is held in its own Compose state, keyed by the trip id, and the
 * current values are compared against a snapshot of the loaded trip to decide whether leaving
 * needs confirmation. On submit the form is validated first. If the trip has no id yet it is
 * created, then any picked cover is uploaded, then the trip is updated with the final cover id,
 * and the result goes back through onSubmit as a TripSummary. Field bodies come from the closure
 * helpers, which receive the MutableState holders so they can write the values directly. Dates
 * move to and from the DatePicker as UTC-midnight epoch millis.
 */
package com.talnovik.triptz.feature.trip

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import com.talnovik.triptz.feature.region.AdministrativeRegionPickerSheet
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.region.toAdministrativeRegionFullName
import androidx.compose.ui.graphics.Color
import com.talnovik.triptz.ui.component.normalizeTags
import com.talnovik.triptz.ui.theme.TriptzColors
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch

private const val TRIP_INTRODUCTION_MAX_LENGTH = 200
private const val TRIP_NAME_MAX_LENGTH = 30
private const val TRIP_SINGLE_TAG_MAX_LENGTH = 6
private const val TRIP_TAGS_MAX_COUNT = 5
internal val TRIP_SUGGESTED_TAGS = listOf("徒步", "露营", "周末")

/**
 * A null trip puts the screen in create mode. In edit mode, a null tripRepository skips the update
 * call but still reports the edited summary. In create mode, a null tripRepository makes submit
 * fail with an error message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripCreateEditScreen(
    trip: TripSummary? = null,
    tripRepository: TripRepository? = null,
    regionRepository: RegionRepository? = null,
    onBack: () -> Unit,
    onSubmit: (TripSummary) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isEditing = trip != null
    // Remembered without a key so the default dates stay stable across recompositions: a new trip
    // starts today and ends tomorrow.
    val baseDate = remember { LocalDate.now() }
    // Keying on trip?.id resets the field to the new trip's values when a different trip is passed
    // in, instead of keeping stale edits.
    val startDateState = remember(trip?.id) {
        mutableStateOf(trip?.startDateIso?.toTripLocalDateOrNull() ?: baseDate)
    }
    var startDate by startDateState
    val endDateState = remember(trip?.id) { mutableStateOf(trip?.endDateIso?.toTripLocalDateOrNull() ?: baseDate.plusDays(1)) }
    var endDate by endDateState
    val nameFieldState = remember(trip?.id) { mutableStateOf(TextFieldValue(trip?.title.orEmpty())) }
    val nameField by nameFieldState
    // The budget is shown as a whole number through toInt(), so a stored 199.5 appears as "199"
    // and is saved back as 199.0 unless the user retypes it.
    val budgetState = remember(trip?.id) { mutableStateOf(trip?.totalBudget?.toInt()?.toString() ?: "") }
    val budget by budgetState
    val tagsState = remember(trip?.id) { mutableStateOf(normalizeTags(trip?.tags ?: emptyList())) }
    val tags by tagsState
    val tagsDraftState = remember(trip?.id) { mutableStateOf("") }
    val tagsDraft by tagsDraftState
    val tagsErrorMessageState = remember(trip?.id) { mutableStateOf<String?>(null) }
    // Not keyed by trip id, unlike the form values, so the focus flag survives a change of trip.
    val isTagsInputFocusedState = remember { mutableStateOf(false) }
    val introductionFieldState = remember(trip?.id) { mutableStateOf(TextFieldValue(trip?.introduction.orEmpty())) }
    val introductionField by introductionFieldState
    var coverFileId by remember(trip?.id) { mutableStateOf(trip?.coverFileId) }
    var coverUrl by remember(trip?.id) { mutableStateOf(trip?.coverUrl) }
    // Holds an image that has been read from the picker but not uploaded yet; while it is non-null
    // the form counts as dirty and the cover block previews it instead of the saved cover.
    var pendingCover by remember(trip?.id) { mutableStateOf<TripCoverUploadPayload?>(null) }
    var coverUploadMessage by remember(trip?.id) { mutableStateOf<String?>(null) }
    var coverUploadMessageIsError by remember(trip?.id) { mutableStateOf(false) }
    val regionCodeState = remember(trip?.id) { mutableStateOf(trip?.regionCode) }
    var regionCode by regionCodeState
    val regionNameState = remember(trip?.id) { mutableStateOf(trip?.regionName) }
    var regionName by regionNameState
    val regionFullNameState = remember(trip?.id) { mutableStateOf(trip?.regionFullName) }
    var regionFullName by regionFullNameState
    // Only a stored joinPolicy of 1 selects Direct; any other value, including null for a new
    // trip, selects ApprovalRequired.
    val joinPolicyState = remember(trip?.id) {
        mutableStateOf(if (trip?.joinPolicy == 1) TripJoinPolicy.Direct else TripJoinPolicy.ApprovalRequired)
    }
    val joinPolicy by joinPolicyState
    // Non-null means the date dialog is open, and the value says whether it edits the start or the
    // end date.
    val dateTargetState = remember { mutableStateOf<TripDateTarget?>(null) }
    var dateTarget by dateTargetState
    val showRegionPickerState = remember { mutableStateOf(false) }
    var showRegionPicker by showRegionPickerState
    var isSaving by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var showDiscardConfirm by remember { mutableStateOf(false) }
    // Starts as the edited trip's id and is set once creation succeeds; submit creates the trip
    // only while this is null, and the CTA label also depends on it.
    var savedTripId by remember(trip?.id) { mutableStateOf(trip?.id) }
    // Built with the same defaults and conversions as the field states, so a freshly opened form
    // compares equal and is not dirty.
    val lastSavedSnapshot = remember(trip?.id) {
        TripEditDraftSnapshot(
            name = trip?.title.orEmpty(),
            startDate = trip?.startDateIso?.toTripLocalDateOrNull() ?: baseDate,
            endDate = trip?.endDateIso?.toTripLocalDateOrNull() ?: baseDate.plusDays(1),
            budget = trip?.totalBudget?.toInt()?.toString() ?: "",
            tags = normalizeTags(trip?.tags ?: emptyList()),
            introduction = trip?.introduction.orEmpty(),
            regionCode = trip?.regionCode,
            joinPolicy = if (trip?.joinPolicy == 1) TripJoinPolicy.Direct else TripJoinPolicy.ApprovalRequired,
        )
    }
    val nameFocusRequester = remember { FocusRequester() }
    val budgetFocusRequester = remember { FocusRequester() }
    val tagsFocusRequester = remember { FocusRequester() }
    val introductionFocusRequester = remember { FocusRequester() }
    val name = nameField.text
    val introduction = introductionField.text
    // Recomputed only when the tag list changes; a non-null result is shown as the submit error.
    val tagsValidationError = remember(tags) { validateTripTags(tags) }
    // Raw text is compared, so typing a trailing space in the title counts as a change even though
    // submit trims it. An unfinished tag draft also counts, so a half-typed tag is not dropped
    // silently on back.
    val isDirty = pendingCover != null ||
        name != lastSavedSnapshot.name ||
        startDate != lastSavedSnapshot.startDate ||
        endDate != lastSavedSnapshot.endDate ||
        budget != lastSavedSnapshot.budget ||
        tags != lastSavedSnapshot.tags ||
        tagsDraft.isNotBlank() ||
        introduction != lastSavedSnapshot.introduction ||
        regionCode != lastSavedSnapshot.regionCode ||
        joinPolicy != lastSavedSnapshot.joinPolicy
    // Back is ignored during a save. A dirty form asks for confirmation first; a clean form leaves
    // at once.
    fun requestBack() {
        if (isSaving) return
        if (isDirty) {
            showDiscardConfirm = true
        } else {
            onBack()
        }
    }
    // OpenDocument returns a content Uri for the chosen file, and the launcher is fired from the
    // cover block with an image MIME filter.
    val openDocumentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri ->
        // A null uri means the picker was dismissed; the current cover stays untouched.
        if (uri == null) return@rememberLauncherForActivityResult
        // Reading the image runs in a coroutine and only stores the payload; nothing reaches the
        // server until submit.
        scope.launch {
            coverUploadMessage = "正在读取封面图片"
            coverUploadMessageIsError = false
            // Returns a Result, so a read failure goes to onFailure below rather than throwing out
            // of the coroutine.
            tripCoverUploadPayloadFromUri(context, uri)
                .onSuccess { payload ->
                    pendingCover = payload
                    coverUploadMessage = "封面已选择：${payload.fileName}"
                    coverUploadMessageIsError = false
                    errorMessage = null
                }
                .onFailure { error ->
                    coverUploadMessage = "封面读取失败，请重新选择"
                    coverUploadMessageIsError = true
                    errorMessage = error.message ?: "封面读取失败"
                }
        }
    }
    // The checks run in order and the first one that fails sets errorMessage and stops, so only
    // one problem is shown at a time.
    fun submitTrip() {
        if (name.isBlank()) {
            errorMessage = "请先填写行程标题"
            return
        }
        // A blank budget parses to null here, so the budget is required: "  " and "abc" are
        // rejected, while " 300 " passes as 300.0.
        if (totalBudgetOrNull(budget) == null) {
            errorMessage = "请输入有效预算"
            return
        }
        if (tagsValidationError != null) {
            errorMessage = tagsValidationError
            return
        }
        // The date dialog already blocks this case, but dates loaded from an existing trip are not
        // checked there, so this check repeats it.
        if (endDate < startDate) {
            errorMessage = "结束日期不能早于开始日期"
            return
        }

        // Set before the coroutine starts so the CTA shows its loading state and a second tap is
        // ignored while the save runs.
        isSaving = true
        errorMessage = null
        // With no pending cover this clears any earlier cover message.
        coverUploadMessage = pendingCover?.let { "正在上传封面：${it.fileName}" }
        coverUploadMessageIsError = false
        scope.launch {
            runCatching {
                // Creation runs first when the trip has never been saved; the cover upload and
                // the update below need its trip id.
                if (savedTripId == null) {
                    // error() throws inside runCatching, so the user sees this text as the save
                    // error.
                    if (tripRepository == null) {
                        error("当前运行模式不支持创建行程")
                    }
                    val createdTripId = tripRepository.createMyTrip(
                        CreateTravelTripRequest(
                            regionCode = regionCode,
                            regionName = regionName,
                            regionFullName = regionFullName,
                            name = name.trim(),
                            startDate = formatTripDateForApi(startDate),
                            endDate = formatTripDateForApi(endDate),
                            totalBudget = budget.trim().takeIf { it.isNotBlank() }?.toDoubleOrNull(),
                            tags = normalizeTags(tags),
                            coverFileId = coverFileId,
                            introduction = introduction.trim(),
                            joinPolicy = joinPolicy.toRequestValue(),
                        )
                    )
                    // savedTripId stays set, so a retry after a failed upload reuses the same
                    // trip and a second submit will not create a duplicate.
                    savedTripId = createdTripId
                    coverUploadMessage = pendingCover?.let { "行程已创建，正在上传封面" }
                    coverUploadMessageIsError = false
                }

                // Read once after the create step so the upload and the update use the same id.
                val activeTripId = savedTripId
                val coverToUpload = pendingCover
                // The upload returns the new file id together with its URL; coverUrl is updated at
                // once so the summary sent to onSubmit points at the uploaded image.
                val uploadedCoverFileId = if (coverToUpload != null) {
                    if (activeTripId == null || tripRepository == null) {
                        error("当前运行模式不支持封面上传")
                    }
                    tripRepository.uploadMyTripCoverFile(activeTripId, coverToUpload.fileName, coverToUpload.mimeType, coverToUpload.bytes)
                        .also { coverUrl = it.url }.fileId
                } else {
                    null
                }
                // A fresh upload wins; otherwise the cover id already on the trip is kept, which
                // may be null.
                val finalCoverFileId = uploadedCoverFileId ?: coverFileId

                // This runs right after a create as well, so a cover uploaded to the newly created
                // trip is attached through coverFileId here.
                if (tripRepository != null && activeTripId != null) {
                    tripRepository.updateMyTrip(
                        id = activeTripId,
                        request = UpdateTravelTripRequest(
                            regionCode = regionCode,
                            regionName = regionName,
                            regionFullName = regionFullName,
                            name = name.trim(),
                            startDate = formatTripDateForApi(startDate),
                            endDate = formatTripDateForApi(endDate),
                            totalBudget = budget.trim().takeIf { it.isNotBlank() }?.toDoubleOrNull(),
                            tags = normalizeTags(tags),
                            coverFileId = finalCoverFileId,
                            introduction = introduction.trim(),
                            joinPolicy = joinPolicy.toRequestValue(),
                        )
                    )
                }
                // The pending cover is cleared only once the upload and the update have both
                // succeeded; if either throws it stays, and the next submit uploads it again.
                if (uploadedCoverFileId != null) {
                    pendingCover = null
                }
                coverFileId = finalCoverFileId
                // In create mode without a cover the message is cleared; in edit mode it confirms
                // that the cover did not change.
                coverUploadMessage = if (uploadedCoverFileId != null) {
                    if (isEditing) "封面已保存到云端" else "封面已上传到云端"
                } else {
                    if (isEditing) "本次没有封面变更" else null
                }
                coverUploadMessageIsError = false

                onSubmit(
                    if (trip == null) {
                        // The fallback id is used only when no trip id is available at all.
                        buildTripSummary(
                            id = activeTripId ?: "local-trip-1",
                            tripName = name.trim(),
                            startDate = startDate,
                            endDate = endDate,
                            budget = budget.toDouble(),
                            tags = tags,
                            coverFileId = finalCoverFileId,
                            coverUrl = coverUrl,
                            introduction = introduction.trim(),
                            regionCode = regionCode,
                            regionName = regionName,
                            regionFullName = regionFullName,
                            joinPolicy = joinPolicy.toRequestValue(),
                        )
                    } else {
                        // copy keeps the fields this form does not edit, such as status and
                        // members, from the trip that was passed in.
                        trip.copy(
                            regionCode = regionCode,
                            regionName = regionName,
                            regionFullName = regionFullName,
                            title = name.trim(),
                            startDateIso = formatTripDateForApi(startDate),
                            endDateIso = formatTripDateForApi(endDate),
                            totalBudget = budget.toDouble(),
                            tags = tags,
                            introduction = introduction.trim(),
                            coverFileId = finalCoverFileId,
                            coverUrl = coverUrl,
                            joinPolicy = joinPolicy.toRequestValue(),
                        )
                    }
                )
            }.onFailure { error ->
                coverUploadMessage = pendingCover?.let { "封面上传失败，云端仍可正常使用" }
                coverUploadMessageIsError = pendingCover != null
                errorMessage = error.message ?: "行程保存失败"
            }
            // Runs after both success and failure, so the form becomes usable again either way.
            isSaving = false
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The system back gesture takes the same dirty check as the toolbar back button.
        BackHandler(onBack = ::requestBack)
        TripSecondaryScaffold(
            title = if (isEditing) "编辑行程" else "创建行程",
            bottomBar = {
                TripFloatingCTA(
                    text = when {
                        // The create label shows only before a trip id exists; after a create
                        // whose upload then failed, the button offers to save instead.
                        isSaving -> "保存中"
                        !isEditing && savedTripId == null -> "创建并返回"
                        else -> "保存并返回"
                    },
                    testTag = if (isEditing) "trip-edit-submit" else "trip-create-submit",
                    enabled = nameField.text.isNotBlank(),
                    loading = isSaving,
                    onClick = {
                        if (isSaving) return@TripFloatingCTA
                        submitTrip()
                    },
                )
            },
            onBack = ::requestBack,
        ) {
            // The fallback text is only a null guard; the isNullOrBlank check above already means
            // a message is present.
            if (!errorMessage.isNullOrBlank()) {
                Text(
                    text = errorMessage ?: "行程保存失败",
                    color = TriptzColors.like,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Before the first save the trip id is an empty string. A pending cover hides the
            // saved one so the local preview takes precedence.
            TripCoverBlock(
                tripId = savedTripId.orEmpty(),
                previewUri = pendingCover?.previewUri,
                savedCover = if (pendingCover == null) coverUrl else null,
                onChangeCover = { openDocumentLauncher.launch(arrayOf("image/*")) },
            )
            if (!coverUploadMessage.isNullOrBlank()) {
                Text(
                    text = coverUploadMessage.orEmpty(),
                    color = if (coverUploadMessageIsError) TriptzColors.like else TriptzColors.brandGreenDark,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Each text field closure gets its own FocusRequester plus the requester of the field
            // after it: title, then introduction, then tags.
            TripFieldBlock(
                label = "行程标题",
                content = { TripCreateEditScreenTripCreateEditScreenClosure1x4x2(
                    nameFocusRequester,
                    nameFieldState,
                    introductionFocusRequester,
                )(this) },
            )
            TripFieldBlock(
                label = "简介",
                content = { TripCreateEditScreenTripCreateEditScreenClosure1x4x3(
                    introductionFocusRequester,
                    introductionFieldState,
                    tagsFocusRequester,
                )(this) },
            )
            // The tags closure gets the draft, the per-input error, the committed list and the
            // shared validation error together, so it can commit drafts and show errors in one
            // place.
            TripFieldBlock(
                label = "标签",
                content = { TripCreateEditScreenTripCreateEditScreenClosure1x4x4(
                    tagsDraftState,
                    tagsErrorMessageState,
                    tagsState,
                    tagsValidationError,
                    tagsFocusRequester,
                    isTagsInputFocusedState,
                )(this) },
            )
            // The destination closure only opens the picker through showRegionPickerState; the
            // chosen region is written back in onSelect below.
            TripFieldBlock(
                label = "目的地",
                content = { TripCreateEditScreenTripCreateEditScreenClosure1x4x5(
                    showRegionPickerState,
                    regionFullNameState,
                    regionNameState,
                    regionCodeState,
                )(this) },
            )
            // The date closure gets both date states and dateTargetState, so it can show the range
            // and open the dialog for either end.
            TripFieldBlock(
                label = "时间范围",
                content = { TripCreateEditScreenTripCreateEditScreenClosure1x4x6(
                    startDateState,
                    dateTargetState,
                    endDateState,
                )(this) },
            )
            TripFieldBlock(
                label = "预算",
                content = { TripCreateEditScreenTripCreateEditScreenClosure1x4x7(
                    budgetFocusRequester,
                    budgetState,
                )(this) },
            )
            TripFieldBlock(
                label = "加入方式",
                content = { TripCreateEditScreenTripCreateEditScreenClosure1x4x8(joinPolicyState)(this) },
            )
        }
        // With no regionRepository every level loads an empty option list. The last option in the
        // chosen path supplies the code and the short name, and the full name is built from the
        // whole path, with a blank result stored as null.
        if (showRegionPicker) {
            AdministrativeRegionPickerSheet(
                selectedRegionCode = regionCode,
                selectedRegionFullName = regionFullName,
                optionAccessibilityPrefix = "trip-region",
                loadOptions = { parentCode, keyword, level ->
                    regionRepository?.getRegionOptions(parentCode, keyword, level).orEmpty()
                },
                onDismiss = { showRegionPicker = false },
                onSelect = { options ->
                    val selected = options.lastOrNull()
                    regionCode = selected?.code
                    regionName = selected?.label
                    regionFullName = options.toAdministrativeRegionFullName().ifBlank { null }
                },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
        val activeDateTarget = dateTarget
        if (activeDateTarget != null) {
            // The dialog opens on the current value of whichever date is being edited.
            val initialDate = if (activeDateTarget == TripDateTarget.Start) startDate else endDate
            // Created inside the conditional, so each opening of the dialog starts from the
            // current date rather than the previous selection.
            val datePickerState = rememberDatePickerState(
                initialSelectedDateMillis = initialDate.toDatePickerMillis(),
            )
            DatePickerDialog(
                onDismissRequest = { dateTarget = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            val selectedDate = datePickerState.selectedDateMillis
                                ?.toTripLocalDate()
                                ?: initialDate
                            if (activeDateTarget == TripDateTarget.Start) {
                                // Moving the start date past the end date pushes the end along: a
                                // start of the 10th with an end of the 8th leaves both on the
                                // 10th.
                                startDate = selectedDate
                                if (endDate < selectedDate) {
                                    endDate = selectedDate
                                }
                            } else {
                                // An end date earlier than the start date is rejected and the end
                                // date is left unchanged; choosing the same day is allowed.
                                if (selectedDate >= startDate) {
                                    endDate = selectedDate
                                } else {
                                    errorMessage = "结束日期不能早于开始日期"
                                }
                            }
                            dateTarget = null
                        },
                    ) {
                        Text("确定")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { dateTarget = null }) {
                        Text("取消")
                    }
                },
            ) {
                DatePicker(
                    state = datePickerState,
                    modifier = Modifier.testTag("trip-create-date-picker"),
                )
            }
        }
        // Confirming leaves through onBack without resetting the fields; the edits are dropped
        // because the screen is left.
        if (showDiscardConfirm) {
            TripConfirmDialog(
                title = "放弃未保存的改动？",
                message = "当前编辑内容尚未保存，返回后将丢失这些改动。",
                detail = "行程名称、日期、预算、标签和封面改动都会恢复到上一次保存状态。",
                dismissLabel = "继续编辑",
                confirmLabel = "放弃改动",
                destructive = true,
                testTag = "trip-create-discard-dialog",
                onDismiss = { showDiscardConfirm = false },
                onConfirm = {
                    showDiscardConfirm = false
                    onBack()
                },
            )
        }
    }
}

/**
 * Builds the summary for a newly created trip locally instead of fetching it: status is Planning,
 * there is one member, the cover gradient is fixed, the created text is a placeholder and the tags
 * are normalized again.
 */
private fun buildTripSummary(
    id: String,
    tripName: String,
    startDate: LocalDate,
    endDate: LocalDate,
    budget: Double,
    tags: List<String>,
    coverFileId: String?,
    coverUrl: String?,
    introduction: String,
    regionCode: String?,
    regionName: String?,
    regionFullName: String?,
    joinPolicy: Int,
): TripSummary {
    val normalizedTags = normalizeTags(tags)
    return TripSummary(
        id = id,
        title = tripName,
        status = TripStatus.Planning,
        startDateIso = formatTripDateForApi(startDate),
        endDateIso = formatTripDateForApi(endDate),
        dateRange = "${startDate.toTripDateInputText()} - ${endDate.toTripDateInputText()}",
        createdText = "刚刚更新",
        dayBadge = tripDayBadge(startDate, endDate),
        members = 1,
        isArchived = false,
        coverStart = Color(0xFFE7F7F0),
        coverEnd = Color(0xFFBDEED9),
        joinPolicy = joinPolicy,
        coverFileId = coverFileId,
        coverUrl = coverUrl,
        totalBudget = budget,
        tags = normalizedTags,
        introduction = introduction,
        regionCode = regionCode,
        regionName = regionName,
        regionFullName = regionFullName,
    )
}

/** The backend takes plain ISO dates (yyyy-MM-dd). */
private fun formatTripDateForApi(date: LocalDate): String = date.toString()

/**
 * Uses the same trim-and-parse as the request payloads, so what passes validation is exactly what
 * gets sent.
 */
private fun totalBudgetOrNull(value: String): Double? = value.trim().takeIf { it.isNotBlank() }?.toDoubleOrNull()


@Composable
private fun TripFormDragHandle() { }

/**
 * The Material DatePicker works in UTC epoch millis, so a LocalDate maps to UTC midnight: the day
 * after the epoch becomes 86,400,000.
 */
private fun LocalDate.toDatePickerMillis(): Long =
    atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * The inverse of toDatePickerMillis, also read in UTC, so a picked day comes back as the same
 * calendar date whatever the device time zone is.
 */
internal fun Long.toTripLocalDate(): LocalDate =
    Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()

/**
 * Null, blank or unparseable input gives null, and callers then fall back to the default dates. A
 * plain ISO date is tried first, then a date-time with an offset, whose local date is taken in its
 * own offset without converting to the device zone.
 */
private fun String?.toTripLocalDateOrNull(): LocalDate? =
    this
        ?.takeIf { it.isNotBlank() }
        ?.let { raw ->
            runCatching { LocalDate.parse(raw) }.getOrNull()
                ?: runCatching { OffsetDateTime.parse(raw).toLocalDate() }.getOrNull()
                ?: runCatching {
                    OffsetDateTime
                        .parse(raw, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                        .toLocalDate()
                }.getOrNull()
        }
