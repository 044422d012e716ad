package com.talnovik.triptz.feature.guide

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.network.toUploadFilePayload
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.launch

/** Qualifications: the grants, the applications, and applying for a definition with its evidence. */
@Composable
internal fun GuideCenterQualificationsScreen(
    guideRepository: GuideRepository,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val overview = remember { mutableStateOf<GuideQualificationOverview?>(null) }
    val definitions = remember { mutableStateOf<List<GuideQualificationDefinition>>(emptyList()) }
    val activeDefinition = remember { mutableStateOf<GuideQualificationDefinition?>(null) }
    val evidenceFiles = remember { mutableStateOf<List<GuideFileReference>>(emptyList()) }
    val expiresAt = remember { mutableStateOf("") }
    val remark = remember { mutableStateOf("") }
    val applyError = remember { mutableStateOf<String?>(null) }
    val sheet = remember { mutableStateOf<GuideCenterSheet?>(null) }
    val reloadKey = remember { mutableStateOf(0) }
    LaunchedEffect(guideRepository, reloadKey.value) {
        runCatching {
            overview.value = guideRepository.getMyGuideQualifications()
            definitions.value = guideRepository.getMyGuideQualificationDefinitions()
        }.onSuccess { errorMessage.value = null }
            .onFailure { error -> errorMessage.value = error.toUserMessage("资质信息加载失败") }
    }
    // Evidence comes from the system picker and is uploaded at once.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            runCatching {
                val payload = context.toUploadFilePayload(uri, fallbackName = uri.lastPathSegment ?: "evidence")
                guideRepository.uploadMyGuideAsset("qualification-evidence", payload.fileName, payload.mimeType, payload.bytes, null)
            }.onSuccess { file -> evidenceFiles.value = evidenceFiles.value + file }
                .onFailure { error -> applyError.value = error.toUserMessage("上传失败，请稍后重试") }
        }
    }
    val grants = overview.value?.grants.orEmpty()
    BackHandler(onBack = onBack)
    Box(modifier = Modifier.fillMaxSize().background(TriptzColors.backgroundSecondary).testTag("guide-center-qualifications")) {
        GuideCenterPage("资质与标签", "已授权 ${grants.size} 项", "guide-center-qualifications-header", onBack) {
            errorMessage.value?.let { message ->
                GuideSurfaceCard { GuideCenterHomeErrorCard(message) { reloadKey.value++ } }
            }
            GuideTopSheetSurface(title = "已获授权") {
                if (grants.isEmpty()) GuideInfoRow("暂无授权", "审核通过的资质会展示在公开资料")
                grants.forEachIndexed { index, grant ->
                    GuideCenterDisclosureRow(
                        grant.definitionName,
                        grant.expiresAtUtc?.let { "有效期至 ${it.take(10)}" } ?: "长期有效",
                        grant.tagName,
                        "guide-center-qualification-grant-${grant.id}",
                    )
                    if (index != grants.lastIndex) GuideThinDivider()
                }
            }
            GuideTopSheetSurface(title = "申请记录") {
                with(GuideCenterScreensGuideCenterQualificationsScreenClosure4x3(overview.value?.applications)) { invoke() }
            }
            GuideTopSheetSurface(title = "可申请资质") {
                definitions.value.forEach { definition ->
                    GuideCenterDisclosureRow(
                        definition.name,
                        definition.description,
                        definition.tagName,
                        "guide-center-qualification-definition-${definition.code}",
                        onClick = {
                            activeDefinition.value = definition
                            evidenceFiles.value = emptyList()
                            expiresAt.value = ""
                            remark.value = ""
                            applyError.value = null
                            sheet.value = GuideCenterSheet.Qualification
                        },
                    )
                }
            }
        }
    }
    val definition = activeDefinition.value
    if (sheet.value == GuideCenterSheet.Qualification && definition != null) {
        AlertDialog(
            onDismissRequest = { sheet.value = null },
            title = { Text("申请 ${definition.name}", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("guide-center-qualification-apply")) {
                    Text(definition.description)
                    GuideCenterDisclosureRow(
                        "证明材料",
                        evidenceFiles.value.toGuideUploadSubtitle("上传证书或资格证明"),
                        "上传",
                        "guide-center-qualification-evidence",
                        onClick = { picker.launch("*/*") },
                    )
                    if (definition.requiresExpiry) {
                        OutlinedTextField(
                            expiresAt.value, { expiresAt.value = it }, label = { Text("有效期至（yyyy-MM-dd）") }, singleLine = true,
                            modifier = Modifier.fillMaxWidth().testTag("guide-center-qualification-expires"),
                        )
                    }
                    OutlinedTextField(
                        remark.value, { remark.value = it }, label = { Text("补充说明") },
                        modifier = Modifier.fillMaxWidth().testTag("guide-center-qualification-remark"),
                    )
                    applyError.value?.let { Text(it, color = TriptzColors.like) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            runCatching {
                                guideRepository.applyMyGuideQualification(
                                    ApplyGuideQualificationRequest(
                                        guideQualificationDefinitionId = definition.id,
                                        evidenceFileIds = evidenceFiles.value.map { it.fileId },
                                        expiresAtUtc = expiresAt.value.trim().takeIf { it.isNotEmpty() }?.let { "${it}T00:00:00Z" },
                                        remark = remark.value.trim().takeIf { it.isNotEmpty() },
                                    ),
                                )
                            }.onSuccess {
                                sheet.value = null
                                reloadKey.value++
                            }.onFailure { error -> applyError.value = error.toUserMessage("资质申请提交失败") }
                        }
                    },
                    modifier = Modifier.testTag("guide-center-qualification-submit"),
                ) { Text("提交申请") }
            },
            dismissButton = { TextButton(onClick = { sheet.value = null }) { Text("取消") } },
        )
    }
}
