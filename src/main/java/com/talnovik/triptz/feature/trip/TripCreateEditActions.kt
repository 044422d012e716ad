/*
 * Holds the event steps of the trip create and edit form, each of which reads and writes Compose
 * MutableState objects handed in by the caller instead of keeping state of its own. Tag edits go
 * through commitTagDraft with the trip limits. Back navigation is gated by the saving flag and the
 * unsaved-change flag. A picked cover is read in a coroutine launched on the given scope, and the
 * pending cover is uploaded through TripRepository, which needs the trip's id, with any failure
 * turned into a message and a flag. The two request builders map the same form state onto create
 * and update requests.
 */
package com.talnovik.triptz.feature.trip

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.talnovik.triptz.ui.component.TagEditorRules
import com.talnovik.triptz.ui.component.commitTagDraft
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All three states are overwritten from the same result, so a commit also replaces any earlier
 * error with result.errorMessage, which may be null.
 */
private fun commitTripTags(
    tagsState: MutableState<List<String>>,
    tagDraftState: MutableState<String>,
    tagErrorState: MutableState<String?>,
) {
    // TagEditorRules(5, 6) fixes the tag limits for trips; any part of the draft that was not
    // accepted stays in the input.
    val result = commitTagDraft(tagsState.value, tagDraftState.value, TagEditorRules(TripEditorTagSlotsLimit, TripEditorTagLabelCharacterLimit))
    tagsState.value = result.tags
    tagDraftState.value = result.remainingDraft
    tagErrorState.value = result.errorMessage
}

/**
 * Tags are matched by exact string equality, so removing "Food" leaves "food" in the list.
 */
private fun removeTripTag(
    tagsState: MutableState<List<String>>,
    tagErrorState: MutableState<String?>,
    tag: String,
) {
    // Removes every copy of the tag, and clears the error because a stale limit message may no
    // longer apply after the list shrinks.
    tagsState.value = tagsState.value.filter { it != tag }
    tagErrorState.value = null
}

// Ignored while saving; with unsaved changes the discard dialog is shown instead of leaving.
private fun requestBack(
    hasUnsavedChanges: Boolean,
    onBack: () -> Unit,
    savingState: MutableState<Boolean>,
    showDiscardDialogState: MutableState<Boolean>,
) {
    // Leaving mid-save would drop the in-flight request's result, so back is ignored until saving
    // ends.
    if (savingState.value) return
    // With changes pending, onBack is not called here, and leaving then rests on the discard
    // dialog.
    if (hasUnsavedChanges) {
        showDiscardDialogState.value = true
        return
    }
    // Reached only when no save is running and nothing is unsaved.
    onBack()
}

/**
 * The read runs in a coroutine on scope, so this function returns before any cover state changes,
 * and cancelling scope also cancels a read that has not finished.
 */
private fun onCoverPicked(
    scope: CoroutineScope,
    context: Context,
    coverUploadPayloadState: MutableState<TripCoverUploadPayload?>,
    coverUrlState: MutableState<String>,
    coverDirtyState: MutableState<Boolean>,
    uploadMessageState: MutableState<String?>,
    uri: Uri?,
) {
    // A null uri means the picker was dismissed; the current cover and dirty flag stay untouched.
    if (uri == null) return
    scope.launch(
        block = TripCreateEditScreenTripCreateEditScreenCoverPickerLauncherClosure1x1x1(
            context,
            uri,
            coverUploadPayloadState,
            coverUrlState,
            coverDirtyState,
            uploadMessageState,
        ),
    )
}

// Uploads the pending cover, if any; on failure shows a retry message and returns null.
private suspend fun uploadPendingCover(
    coverUploadPayloadState: MutableState<TripCoverUploadPayload?>,
    uploadMessageState: MutableState<String?>,
    coverUploadFailedState: MutableState<Boolean>,
    repository: TripRepository,
    tripId: String,
    afterCreate: Boolean = false,
): TravelTripCoverUploadResult? {
    // With no pending cover this returns null without touching the message or the failure flag.
    val payload = coverUploadPayloadState.value ?: return null
    // Returns null both when no payload is pending and when the upload fails; callers can tell the
    // two apart only through coverUploadFailedState.
    return runCatching {
        // The file name and MIME type sent are the ones fixed when the cover was picked, not
        // values from the image itself.
        repository.uploadMyTripCoverFile(tripId, payload.fileName, payload.mimeType, payload.bytes)
    }.onFailure {
        // afterCreate picks the message for a trip that already exists, where re-saving this form
        // cannot retry the cover; otherwise the local preview is kept for a retry on the next
        // save.
        uploadMessageState.value =
            if (afterCreate) "\u884c\u7a0b\u5df2\u521b\u5efa\uff0c\u5c01\u9762\u4e0a\u4f20\u5931\u8d25\uff1b\u53ef\u8fdb\u5165\u7f16\u8f91\u9875\u91cd\u65b0\u9009\u62e9\u5c01\u9762\u3002"
            else "\u5c01\u9762\u4e0a\u4f20\u5931\u8d25\uff0c\u5df2\u4fdd\u7559\u672c\u5730\u9884\u89c8\uff0c\u53ef\u91cd\u65b0\u4fdd\u5b58\u91cd\u8bd5\u3002"
        // The failure flag is only ever set to true here, and this function never clears
        // coverUploadPayloadState, even after an upload succeeds.
        coverUploadFailedState.value = true
    }.getOrNull()
}

/**
 * Only the name is trimmed; price, description and labels are sent exactly as typed.
 */
private fun buildCreateRequest(
    name: String,
    destinationCountry: String,
    startDateState: MutableState<LocalDate>,
    endDateState: MutableState<LocalDate>,
    joinPolicyState: MutableState<TripJoinPolicy>,
    budgetTextState: MutableState<String>,
    tagsState: MutableState<List<String>>,
    priceState: MutableState<String>,
    descriptionState: MutableState<String>,
    labelsState: MutableState<String>,
    destinationCity: String,
): CreateTravelTripRequest = CreateTravelTripRequest(
    name.trim(),
    startDateState.value.toString(),
    endDateState.value.toString(),
    destinationCity,
    destinationCountry,
    joinPolicyState.value.toRequestValue(),
    budgetTextState.value.trim().takeIf { it.isNotBlank() }?.toDoubleOrNull(),
    null,
    tagsState.value.ifEmpty { null },
    priceState.value,
    descriptionState.value,
    labelsState.value,
)

/**
 * Uses the same field order and conversions as buildCreateRequest. The name is trimmed, and dates
 * go as ISO text such as 2024-05-01. A budget of " 120.5 " becomes 120.5, while blank or
 * unparsable text such as "abc" gives null. An empty tag list is sent as null rather than as an
 * empty list.
 */
private fun buildUpdateRequest(
    name: String,
    destinationCountry: String,
    startDateState: MutableState<LocalDate>,
    endDateState: MutableState<LocalDate>,
    joinPolicyState: MutableState<TripJoinPolicy>,
    budgetTextState: MutableState<String>,
    tagsState: MutableState<List<String>>,
    priceState: MutableState<String>,
    descriptionState: MutableState<String>,
    labelsState: MutableState<String>,
    destinationCity: String,
): UpdateTravelTripRequest = UpdateTravelTripRequest(
    name.trim(),
    startDateState.value.toString(),
    endDateState.value.toString(),
    destinationCity,
    destinationCountry,
    joinPolicyState.value.toRequestValue(),
    budgetTextState.value.trim().takeIf { it.isNotBlank() }?.toDoubleOrNull(),
    null,
    tagsState.value.ifEmpty { null },
    priceState.value,
    descriptionState.value,
    labelsState.value,
)
