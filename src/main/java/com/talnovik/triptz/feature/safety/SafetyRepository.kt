/*
 * Wraps SafetyApi calls for content reports, user blocking and account deletion. Each response
 * goes through requireData when a body is returned, or requireSuccess when only the outcome
 * matters. The repository keeps no state beyond the api reference. The deletion flow spans several
 * calls: sendDeletionSmsCode, then createDeletionRequest with a code, then
 * getDeletionRequestStatus with the request id and status token.
 */
package com.talnovik.triptz.feature.safety

import com.talnovik.triptz.core.network.MultipartUploadParts
import com.talnovik.triptz.core.network.requireSuccess

class SafetyRepository(
  private val api: SafetyApi,
) {
  suspend fun getReportReasons(): List<SafetyReportReason> = api.getReportReasons().requireData()

  suspend fun getReportPolicy(): SafetyReportPolicy = api.getReportPolicy().requireData()

  /**
   * The file part is built by MultipartUploadParts.filePart, which also receives the caller's
   * maxBytes limit. The trace id is sent as a separate text part.
   */
  suspend fun uploadReportEvidence(
    fileName: String,
    mimeType: String,
    bytes: ByteArray,
    clientTraceId: String,
    maxBytes: Long,
  ): SafetyReportEvidenceUploadResult =
    api.uploadReportEvidence(
      file =
        MultipartUploadParts.filePart(
          fileName = fileName,
          mimeType = mimeType,
          bytes = bytes,
          maxBytes = maxBytes,
        ),
      clientTraceId = MultipartUploadParts.textPart(clientTraceId),
    ).requireData()

  /**
   * The description is trimmed, and a blank result becomes null. For example, "  " is sent as null
   * and " spam " as "spam". clientVersion is a fixed string in code.
   */
  suspend fun createReport(
    targetType: Int,
    targetId: String,
    reasonCode: String,
    description: String?,
    evidenceFileIds: List<String>,
    clientTraceId: String,
  ): SafetyReportCreated =
    api.createReport(
      CreateSafetyReportRequest(
        targetType = targetType,
        targetId = targetId,
        reasonCode = reasonCode,
        description = description?.trim()?.takeIf { it.isNotEmpty() },
        evidenceFileIds = evidenceFileIds,
        clientTraceId = clientTraceId,
        clientVersion = "1.1.10",
      ),
    ).requireData()

  suspend fun getBlockedUsers(): List<BlockedUser> = api.getBlockedUsers().requireData()

  suspend fun blockUser(
    userId: String,
    reasonCode: String,
  ) = api.blockUser(userId, BlockUserRequest(reasonCode)).requireSuccess()

  suspend fun unblockUser(userId: String) = api.unblockUser(userId).requireSuccess()

  suspend fun getDeletionEligibility(): AccountDeletionEligibility = api.getDeletionEligibility().requireData()

  suspend fun sendDeletionSmsCode() = api.sendDeletionSmsCode().requireSuccess()

  /**
   * confirmDataLoss is always sent as true, and appVersion is the same fixed string used by
   * createReport.
   */
  suspend fun createDeletionRequest(
    code: String,
    clientTraceId: String,
  ): AccountDeletionRequestResult =
    api.createDeletionRequest(
      CreateAccountDeletionRequest(
        code = code,
        clientTraceId = clientTraceId,
        appVersion = "1.1.10",
        confirmDataLoss = true,
      ),
    ).requireData()

  /**
   * The request id and status token are sent together in one request object.
   */
  suspend fun getDeletionRequestStatus(
    requestId: String,
    statusQueryToken: String,
  ): AccountDeletionRequestResult =
    api.getDeletionRequestStatus(
      QueryAccountDeletionStatusRequest(
        requestId = requestId,
        statusQueryToken = statusQueryToken,
      ),
    ).requireData()
}
