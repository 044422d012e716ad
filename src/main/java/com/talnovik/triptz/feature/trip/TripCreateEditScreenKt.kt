/*
 * Checks a trip form whose values live in Compose MutableState holders, then saves it through
 * TripRepository in a coroutine on the given scope. Validation failures write into errorMessage
 * and return before any coroutine starts. Inside the coroutine, a known trip id selects the update
 * path and its absence selects create. After a successful cover upload, the cover holders are
 * synced. onSubmit gets a locally built TripSummary only when no pending cover failed to upload,
 * and thrown errors become a user-facing message.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.ui.theme.TriptzColors
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Validates the form, then creates or updates the trip in the background. An existing trip gets
// its pending cover uploaded before the update; a new trip is created first and its cover is
// uploaded and attached afterwards.
private fun submitTrip(
  tripRepository: TripRepository?,
  name: String,
  validationMessage: String?,
  trimmedIntroduction: String,
  scope: CoroutineScope,
  errorMessage: MutableState<String?>,
  budget: MutableState<String>,
  endDate: MutableState<LocalDate>,
  startDate: MutableState<LocalDate>,
  isEditing: Boolean,
  isSaving: MutableState<Boolean>,
  initialTrip: TripSummary?,
  savedTripId: MutableState<String?>,
  pendingCoverUpload: MutableState<TripCoverUploadPayload?>,
  coverUploadMessage: MutableState<String?>,
  coverUploadMessageIsError: MutableState<Boolean>,
  coverFileId: MutableState<String?>,
  coverUrl: MutableState<String?>,
  joinPolicy: MutableState<TripJoinPolicy>,
  selectedTags: MutableState<List<String>>,
  regionCode: MutableState<String>,
  regionName: MutableState<String>,
  regionFullName: MutableState<String>,
  onSubmit: (TripSummary) -> Unit,
) {
  // Returns before launching anything, so isSaving is never set.
  if (tripRepository == null) {
    errorMessage.setErrorMessage("行程服务暂不可用，请稍后重试")
    return
  }
  val trimmedName = name.trim()
  if (trimmedName.isBlank()) {
    errorMessage.setErrorMessage("行程名称不能为空")
    return
  }
  // Length counts UTF-16 chars of the trimmed name: 30 passes and 31 is rejected.
  if (trimmedName.length > 30) {
    errorMessage.setErrorMessage("行程名称不能超过 30 个字")
    return
  }
  // The caller's validationMessage is checked after the name rules, so a bad name is reported
  // first.
  if (validationMessage != null) {
    errorMessage.setErrorMessage(validationMessage)
    return
  }
  // The introduction arrives already trimmed, so surrounding spaces don't count toward the 200
  // limit.
  if (trimmedIntroduction.length > 200) {
    errorMessage.setErrorMessage("行程简介不能超过 200 个字")
    return
  }

  // A blank budget means no budget rather than an error: "  " gives null, "12.5" gives 12.5, and
  // "abc" gives null, which the next check rejects because the raw text isn't blank.
  val estimatedBudget = budget.budgetValue().trim().takeIf { it.isNotBlank() }?.toDoubleOrNull()
  if (budget.budgetValue().isNotBlank() && estimatedBudget == null) {
    errorMessage.setErrorMessage("预算金额格式不正确")
    return
  }
  // Zero is accepted, and only values below zero fail.
  if (estimatedBudget != null && estimatedBudget < 0) {
    errorMessage.setErrorMessage("预算金额不能为负数")
    return
  }
  // A start and end on the same day pass, because only an end strictly before the start is
  // rejected.
  if (endDate.endDateValue() < startDate.startDateValue()) {
    errorMessage.setErrorMessage("结束日期不能早于开始日期")
    return
  }

  // All remaining work is asynchronous, so this function returns before the save finishes.
  scope.launch {
    isSaving.setSaving(true)
    errorMessage.setErrorMessage(null)
    // The wording follows isEditing, not which branch runs below.
    val fallbackMessage = if (isEditing) "保存行程失败，请稍后重试" else "创建行程失败，请稍后重试"
    var savedTrip: TripSummary? = null
    // Stays false unless a cover was pending and its upload returned null, and it gates onSubmit
    // at the end.
    var coverUploadFailed = false
    try {
      // initialTrip wins, and savedTripId is set right after a create, so a retry after a failed
      // cover upload updates the created trip instead of creating a second one.
      val existingTripId = initialTrip?.id ?: savedTripId.savedTripIdValue()
      if (existingTripId != null) {
        // Read before the upload so a null result can be told apart: no cover was pending, or the
        // upload failed.
        val pendingCover = pendingCoverUpload.pendingCoverValue()
        val uploadedCover = uploadPendingCover(
          pendingCoverUpload = pendingCoverUpload,
          coverUploadMessage = coverUploadMessage,
          coverUploadMessageIsError = coverUploadMessageIsError,
          repository = tripRepository,
          tripId = existingTripId,
        )
        coverUploadFailed = pendingCover != null && uploadedCover == null
        // Falls back to the cover already on the form, which may itself be null.
        val resolvedCoverFileId = uploadedCover?.fileId ?: coverFileId.coverFileIdValue()
        // Holders change only on success, so a failed upload leaves the pending cover in place for
        // the next submit.
        if (uploadedCover != null) {
          coverFileId.setCoverFileId(uploadedCover.fileId)
          coverUrl.setCoverUrl(uploadedCover.url)
          pendingCoverUpload.setPendingCover(null)
          coverUploadMessage.setCoverUploadMessage(null)
          coverUploadMessageIsError.setCoverUploadMessageIsError(false)
        }
        val request = buildUpdateRequest(
          name = name,
          introduction = trimmedIntroduction,
          startDate = startDate,
          endDate = endDate,
          joinPolicy = joinPolicy,
          budget = budget,
          selectedTags = selectedTags,
          regionCode = regionCode,
          regionName = regionName,
          regionFullName = regionFullName,
          coverFileId = resolvedCoverFileId,
        )
        // The update is sent even when the cover upload failed, with the old cover id.
        tripRepository.updateMyTrip(existingTripId, request)
        // When editing a trip reached only through savedTripId, initialTrip is null, so a summary
        // for that trip is built here and then filled in from the form like an edited one.
        savedTrip = (initialTrip ?: TripSummary(
          id = existingTripId,
          name = trimmedName,
          status = TripStatus.Planning,
          startDate = startDate.startDateValue().toString(),
          endDate = endDate.endDateValue().toString(),
          dateText = formatTripDateRange(startDate.startDateValue().toString(), endDate.endDateValue().toString()),
          lastUpdatedText = "刚刚更新",
          dayBadge = tripDayBadge(startDate.startDateValue(), endDate.endDateValue()),
          daysUntilStart = 1,
          coverColor = TriptzColors.brandGreen,
          coverAccentColor = TriptzColors.brandGreenDark,
          coverEmoji = "",
          joinPolicy = joinPolicy.joinPolicyValue().toRequestValue(),
          coverFileId = resolvedCoverFileId,
          coverUrl = uploadedCover?.url ?: coverUrl.coverUrlValue(),
          budget = estimatedBudget,
          tags = selectedTags.tagsValue(),
          introduction = trimmedIntroduction,
          regionCode = regionCode.regionCodeValue(),
          regionName = regionName.regionNameValue(),
          regionFullName = regionFullName.regionFullNameValue(),
        )).copy(
          name = trimmedName,
          startDate = startDate.startDateValue().toString(),
          endDate = endDate.endDateValue().toString(),
          dateText = formatTripDateRange(startDate.startDateValue().toString(), endDate.endDateValue().toString()),
          joinPolicy = joinPolicy.joinPolicyValue().toRequestValue(),
          coverFileId = resolvedCoverFileId,
          coverUrl = uploadedCover?.url ?: coverUrl.coverUrlValue(),
          budget = estimatedBudget,
          tags = selectedTags.tagsValue(),
          introduction = trimmedIntroduction,
          regionCode = regionCode.regionCodeValue(),
          regionName = regionName.regionNameValue(),
          regionFullName = regionFullName.regionFullNameValue(),
        )
      } else {
        val createRequest = buildCreateRequest(
          name = name,
          introduction = trimmedIntroduction,
          startDate = startDate,
          endDate = endDate,
          joinPolicy = joinPolicy,
          budget = budget,
          selectedTags = selectedTags,
          regionCode = regionCode,
          regionName = regionName,
          regionFullName = regionFullName,
          coverFileId = null,
        )
        // The create request carries no cover, because the upload below needs the new trip's id.
        val createdTripId = tripRepository.createMyTrip(createRequest)
        // Stored at once, so if anything later throws, the next submit goes down the update path.
        savedTripId.setSavedTripId(createdTripId)
        val pendingCover = pendingCoverUpload.pendingCoverValue()
        val uploadedCover = uploadPendingCover(
          pendingCoverUpload = pendingCoverUpload,
          coverUploadMessage = coverUploadMessage,
          coverUploadMessageIsError = coverUploadMessageIsError,
          repository = tripRepository,
          tripId = createdTripId,
          updateTripCoverFileId = true,
        )
        coverUploadFailed = pendingCover != null && uploadedCover == null
        if (uploadedCover != null) {
          coverFileId.setCoverFileId(uploadedCover.fileId)
          coverUrl.setCoverUrl(uploadedCover.url)
          pendingCoverUpload.setPendingCover(null)
          coverUploadMessage.setCoverUploadMessage(null)
          coverUploadMessageIsError.setCoverUploadMessageIsError(false)
          // A second full update attaches the uploaded cover id to the just-created trip.
          val updateRequest = buildUpdateRequest(
            name = name,
            introduction = trimmedIntroduction,
            startDate = startDate,
            endDate = endDate,
            joinPolicy = joinPolicy,
            budget = budget,
            selectedTags = selectedTags,
            regionCode = regionCode,
            regionName = regionName,
            regionFullName = regionFullName,
            coverFileId = uploadedCover.fileId,
          )
          tripRepository.updateMyTrip(createdTripId, updateRequest)
        }
        val startDateText = startDate.startDateValue().toString()
        val endDateText = endDate.endDateValue().toString()
        // Built from form values, not read back from the server: status, daysUntilStart, colors
        // and emoji are fixed, and cover fields are null when no upload succeeded.
        savedTrip = TripSummary(
          id = createdTripId,
          name = trimmedName,
          status = TripStatus.Planning,
          startDate = startDateText,
          endDate = endDateText,
          dateText = formatTripDateRange(startDateText, endDateText),
          lastUpdatedText = "刚刚更新",
          dayBadge = tripDayBadge(startDate.startDateValue(), endDate.endDateValue()),
          daysUntilStart = 1,
          coverColor = TriptzColors.brandGreen,
          coverAccentColor = TriptzColors.brandGreenDark,
          coverEmoji = "",
          joinPolicy = joinPolicy.joinPolicyValue().toRequestValue(),
          coverFileId = uploadedCover?.fileId,
          coverUrl = uploadedCover?.url,
          budget = estimatedBudget,
          tags = selectedTags.tagsValue(),
          introduction = trimmedIntroduction,
          regionCode = regionCode.regionCodeValue(),
          regionName = regionName.regionNameValue(),
          regionFullName = regionFullName.regionFullNameValue(),
        )
      }
    } catch (err: Throwable) {
      // A null message becomes an empty string, so the check below never sees null.
      val messageText = err.message.orEmpty()
      // Messages containing the marker text below show the fallback; all others go through
      // toUserMessage, whose default is the current cover upload message if set, else the
      // fallback.
      errorMessage.setErrorMessage(
        when {
          messageText.contains("默认推送服务商配置") -> fallbackMessage
          else -> err.toUserMessage(coverUploadMessage.coverUploadMessageValue() ?: fallbackMessage)
        },
      )
    }
    // After an exception, savedTrip is null, so let skips the callback; after a failed cover
    // upload, the trip is saved but onSubmit is withheld.
    if (!coverUploadFailed) {
      savedTrip?.let(onSubmit)
    }
    // Reached after success and after every caught failure, because the catch takes any Throwable.
    isSaving.setSaving(false)
  }
}
