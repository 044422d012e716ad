/*
 * Submits a safety report as a suspend callable: with the loaded policy, it uploads each evidence
 * URI not yet uploaded, then creates the report from the collected file ids and the current trace
 * id. Shared Compose state holds the busy and error flags, the last attempt's fingerprint, the
 * trace id and a URI-to-file-id map, so retrying an unchanged report reuses earlier uploads. On
 * success the new report id goes to onSubmitted, and any failure becomes the error message.
 */
package com.talnovik.triptz.feature.safety

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.toUploadFilePayload
import com.talnovik.triptz.core.network.toUserMessage
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

internal class SafetyScreensSafetyReportDialogClosure3x1x1x1(
    private val reason: String,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val policy: MutableState<SafetyReportPolicy?>,
    private val description: MutableState<String>,
    private val evidenceUris: MutableState<List<Uri>>,
    private val lastAttemptFingerprint: MutableState<String?>,
    private val clientTraceId: MutableState<String>,
    private val uploadedEvidenceIds: MutableState<Map<Uri, String>>,
    private val service: SafetyRepository,
    private val targetType: Int,
    private val targetId: String,
    private val context: Context,
    private val onSubmitted: (String) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        error.value = null
        val currentPolicy = policy.value
        // Without a policy there are no size or type limits to check, so it clears busy and stops
        // without setting an error.
        if (currentPolicy == null) {
            busy.value = false
            return
        }
        // A changed report gets a fresh trace id and uploads its evidence again.
        val fingerprint = listOf(reason, description.value.trim(), evidenceUris.value.joinToString("|")).joinToString("\u0000")
        // On the first attempt the fingerprint is null, so the existing trace id is kept.
        if (lastAttemptFingerprint.value != null && lastAttemptFingerprint.value != fingerprint) {
            clientTraceId.value = UUID.randomUUID().toString()
            uploadedEvidenceIds.value = emptyMap()
        }
        lastAttemptFingerprint.value = fingerprint
        runCatching {
            val uploaded = uploadedEvidenceIds.value.toMutableMap()
            evidenceUris.value.forEachIndexed { index, uri ->
                if (uploaded[uri] == null) {
                    val payload = context.toUploadFilePayload(uri, fallbackName = "report-evidence-${index + 1}", requireImage = true, maxBytes = currentPolicy.maxEvidenceFileSizeBytes)
                    if (payload.mimeType !in currentPolicy.allowedEvidenceContentTypes) {
                        throw IllegalArgumentException("\u8bc1\u636e\u6587\u4ef6\u683c\u5f0f\u4e0d\u53d7\u652f\u6301")
                    }
                    val file = service.uploadReportEvidence(payload.fileName, payload.mimeType, payload.bytes, clientTraceId.value, currentPolicy.maxEvidenceFileSizeBytes)
                    uploaded[uri] = file.fileId
                    // The map is published after each upload, so if a later file fails, a retry
                    // skips the files already sent.
                    uploadedEvidenceIds.value = uploaded.toMap()
                }
            }
            // Ids follow the order of evidenceUris.
            val ids = evidenceUris.value.mapNotNull { uploaded[it] }
            service.createReport(targetType, targetId, reason, description.value, ids, clientTraceId.value)
        }.onSuccess { onSubmitted(it.id) }
            .onFailure { error.value = it.toUserMessage("\u4e3e\u62a5\u63d0\u4ea4\u5931\u8d25") }
        // Runs after both success and failure, because runCatching keeps exceptions from leaving
        // the method.
        busy.value = false
    }
}
