package com.talnovik.triptz.feature.safety

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.launch
import java.util.UUID

@Composable
fun SafetyReportDialog(
    repository: SafetyRepository?,
    targetType: Int,
    targetId: String,
    onDismiss: () -> Unit,
    onSubmitted: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    var reasons by remember { mutableStateOf(emptyList<SafetyReportReason>()) }
    var policy by remember { mutableStateOf<SafetyReportPolicy?>(null) }
    var reason by remember { mutableStateOf<String?>(null) }
    var description by remember { mutableStateOf("") }
    var evidenceUris by remember { mutableStateOf(emptyList<Uri>()) }
    var uploadedEvidence by remember { mutableStateOf(mapOf<Uri, String>()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on the target, so reporting a different target starts with a fresh key and no
    // remembered payload.
    var idempotencyKey by remember(targetType, targetId) { mutableStateOf(UUID.randomUUID().toString()) }
    // Payload the current idempotency key was issued for; a changed payload needs a fresh key
    var idempotencyPayload by remember(targetType, targetId) { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val currentPolicy = policy ?: return@rememberLauncherForActivityResult
        // Files whose resolved MIME type is not in the policy list are dropped, and a null type
        // never matches.
        val allowed = uris.filter { uri ->
            context.contentResolver.getType(uri) in currentPolicy.allowedEvidenceContentTypes
        }
        if (allowed.size != uris.size) error = "部分文件格式不受支持，仅可选择 JPG、PNG、WebP 或 PDF"
        // Re-picking a file already chosen does not add it twice; the merged list is then cut to
        // the policy maximum, e.g. 3 chosen plus 4 picked with a limit of 5 keeps the first 5.
        val merged = (evidenceUris + allowed).distinct()
        if (merged.size > currentPolicy.maxEvidenceFiles) error = "举报证据最多选择 ${currentPolicy.maxEvidenceFiles} 个文件"
        evidenceUris = merged.take(currentPolicy.maxEvidenceFiles)
        // Upload ids for files no longer in the list are forgotten so they are never sent with the
        // report.
        uploadedEvidence = uploadedEvidence.filterKeys { it in evidenceUris }
    }
    LaunchedEffect(repository) {
        repository ?: return@LaunchedEffect
        runCatching { repository.getReportPolicy() }
            .onSuccess {
                policy = it
                reasons = it.reasons
                // The first reason is preselected, so the submit button is usable as soon as
                // reasons arrive.
                reason = it.reasons.firstOrNull()?.value
            }
            .onFailure { error = it.toUserMessage("举报策略加载失败") }
    }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    val currentReason = reason ?: return@TextButton
                    val trimmedDescription = description.trim().ifBlank { null }
                    val payload = "$currentReason|${trimmedDescription.orEmpty()}|${evidenceUris.joinToString()}"
                    if (idempotencyPayload != null && idempotencyPayload != payload) {
                        // A retry with the same reason, description and evidence keeps the
                        // previous key, so the server can treat it as the same report; any edit
                        // between attempts gets a new key so it is not merged with the earlier
                        // attempt.
                        idempotencyKey = UUID.randomUUID().toString()
                    }
                    idempotencyPayload = payload
                    busy = true
                    error = null
                    scope.launch {
                        runCatching {
                            // The policy is normally loaded already; this refetch covers a submit
                            // made before the initial load finished, since upload needs the file
                            // limits.
                            val currentPolicy = policy ?: repository!!.getReportPolicy()
                            // Files already uploaded are reused from uploadedEvidence, so a retry
                            // after a failed submit uploads only the files that never got an id.
                            // Each new id is recorded as soon as its upload returns, so a later
                            // failure in the same pass keeps the earlier ids.
                            val evidence = evidenceUris.mapIndexed { index, uri ->
                                uploadedEvidence[uri] ?: repository!!.uploadEvidence(
                                    contentResolver = context.contentResolver,
                                    targetType = targetType,
                                    targetId = targetId,
                                    reason = currentReason,
                                    uri = uri,
                                    sortOrder = index,
                                    policy = currentPolicy
                                ).id.also { id -> uploadedEvidence = uploadedEvidence + (uri to id) }
                            }
                            repository!!.submitReport(
                                targetType = targetType,
                                targetId = targetId,
                                reason = currentReason,
                                description = trimmedDescription,
                                evidenceUploadIds = evidence,
                                idempotencyKey = idempotencyKey
                            )
                        }.onSuccess { reportId -> onSubmitted(reportId) }
                            .onFailure { error = it.toUserMessage("举报提交失败") }
                        // Cleared after both success and failure so the dialog can be retried or
                        // closed.
                        busy = false
                    }
                },
                enabled = !busy && reason != null &&
                    (policy == null || description.trim().length >= policy!!.descriptionMinLength)
            ) { Text("提交") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") } },
        title = { Text("提交举报") },
        text = {
            Column(
                modifier = Modifier
                    .imePadding()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("请选择原因。平台会保存举报对象快照并按优先级处理。", color = TriptzColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                // The spinner shows only while reasons are still loading; a load error replaces it
                // with the message below.
                if (reasons.isEmpty() && error == null) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
                reasons.forEach { item ->
                    Row(modifier = Modifier.fillMaxWidth().clickable { reason = item.value }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = reason == item.value, onClick = { reason = item.value })
                        Text(item.label)
                    }
                }
                // Input is capped at 1000 characters as it is typed.
                OutlinedTextField(description, { description = it.take(1000) }, modifier = Modifier.fillMaxWidth(), label = { Text("补充说明") }, minLines = 3)
                policy?.let { currentPolicy ->
                    TextButton(onClick = { filePicker.launch("*/*") }, enabled = !busy && evidenceUris.size < currentPolicy.maxEvidenceFiles) {
                        Text("添加证据截图（${evidenceUris.size}/${currentPolicy.maxEvidenceFiles}）")
                    }
                    evidenceUris.forEachIndexed { index, uri ->
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "证据 ${index + 1}：${uri.lastPathSegment ?: "已选择文件"}",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodySmall
                            )
                            // Removing a file also drops its upload id, so a later submit will not
                            // include it.
                            TextButton(onClick = {
                                evidenceUris = evidenceUris - uri
                                uploadedEvidence = uploadedEvidence - uri
                            }, enabled = !busy) { Text("移除") }
                        }
                    }
                }
                error?.let { Text(it, color = TriptzColors.danger, style = MaterialTheme.typography.bodySmall) }
            }
        }
    )
}

@Composable
fun AccountDeletionScreen(
    repository: SafetyRepository?,
    onDismiss: () -> Unit,
    onOpenNotice: () -> Unit,
    onDeleted: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var eligibility by remember { mutableStateOf<AccountDeletionEligibility?>(null) }
    var confirmText by remember { mutableStateOf("") }
    var acknowledged by remember { mutableStateOf(false) }
    var showFinalConfirmation by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var disclosure by remember { mutableStateOf<AccountDeletionRequestResult?>(null) }
    // One key for the life of this screen, so repeated final confirmations send the same deletion
    // request rather than new ones.
    val idempotencyKey = remember { UUID.randomUUID().toString() }
    // Leaving is blocked once a request was accepted until the receipt has been acknowledged
    val handleBack: () -> Unit = remember(onDismiss) {
        {
            if (disclosure == null) {
                onDismiss()
            } else {
                error = "请先保存查询回执，再点击完成并退出"
            }
        }
    }
    // Back is disabled while a request is in flight.
    BackHandler(enabled = !busy, onBack = handleBack)
    LaunchedEffect(repository) {
        repository ?: return@LaunchedEffect
        runCatching { repository.getDeletionEligibility() }
            .onSuccess { eligibility = it }
            .onFailure { error = it.toUserMessage("注销条件检查失败") }
    }
    Surface(
        modifier = Modifier.fillMaxSize().imePadding().testTag("account-deletion-screen"),
        color = TriptzColors.backgroundSecondary
    ) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            SafetyTopBar("注销账号", handleBack)
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                SafetyCard {
                    Text("注销不是立即物理删除", fontWeight = FontWeight.Bold)
                    Text("进入 30 天冷静期并停止登录；期内可撤回。期满后会尽力清理可清理内容、IM 投递与媒体。审计日志和法定留存材料可能按法律要求保留。")
                    TextButton(onClick = onOpenNotice) { Text("查看注销说明") }
                }
                eligibility?.let { status ->
                    if (status.blockingReasons.isNotEmpty()) {
                        SafetyCard {
                            Text("当前不可注销", color = TriptzColors.danger, fontWeight = FontWeight.Bold)
                            status.blockingReasons.forEach { Text("• $it", color = TriptzColors.textSecondary) }
                            // A failed recheck keeps the previous eligibility instead of clearing
                            // the screen.
                            Button(
                                onClick = { scope.launch { eligibility = runCatching { repository!!.getDeletionEligibility() }.getOrDefault(eligibility) } },
                                enabled = !busy,
                                modifier = Modifier.fillMaxWidth()
                            ) { Text("重新检查领取与权限") }
                        }
                    }
                    if (status.warnings.isNotEmpty()) {
                        SafetyCard { status.warnings.forEach { Text("• $it", color = TriptzColors.textSecondary) } }
                    }
                } ?: Text("正在检查领取、权限和身份状态…", color = TriptzColors.textSecondary)
                // Both the checkbox and the text field stay disabled until the server reports the
                // account eligible.
                val canRequest = eligibility?.eligible == true
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(enabled = canRequest) { acknowledged = !acknowledged },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(acknowledged, { acknowledged = it }, enabled = canRequest)
                    Column(modifier = Modifier.weight(1f)) {
                        Text("我已阅读注销说明、风险和保留例外")
                        Text(
                            "勾选确认不构成第二次并发提交授权；请等待状态落库或审核。",
                            style = MaterialTheme.typography.bodySmall,
                            color = TriptzColors.textSecondary
                        )
                    }
                }
                OutlinedTextField(
                    confirmText,
                    { confirmText = it },
                    enabled = canRequest,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("输入 $ACCOUNT_DELETION_CONFIRMATION_TOKEN") }
                )
                disclosure?.let { Text("申请已受理。恢复期 ${it.graceExpiresAt.formatDateTime()}；查询状态：${it.statusCheckUrl}", color = TriptzColors.success) }
                error?.let { Text(it, color = TriptzColors.danger) }
                // After acceptance this button is the only way out, and it reports deletion rather
                // than dismissal.
                OutlinedButton(onClick = { if (disclosure == null) handleBack() else onDeleted() }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (disclosure == null) "保留账号并取消" else "完成并退出")
                }
                Button(
                    onClick = { showFinalConfirmation = true },
                    enabled = canRequest && acknowledged && confirmText.trim() == ACCOUNT_DELETION_CONFIRMATION_TOKEN && disclosure == null && !busy,
                    modifier = Modifier.fillMaxWidth().testTag("request-deletion-button")
                ) { Text(if (busy) "提交中…" else if (disclosure == null) "最终确认申请注销" else "注销申请已受理") }
            }
        }
    }
    if (showFinalConfirmation) {
        AlertDialog(
            onDismissRequest = { if (!busy) showFinalConfirmation = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showFinalConfirmation = false
                        if (!busy && disclosure == null && confirmText.trim() == ACCOUNT_DELETION_CONFIRMATION_TOKEN) {
                            busy = true
                            error = null
                            scope.launch {
                                runCatching {
                                    // The typed text is sent untrimmed, even though the local
                                    // check compares the trimmed value.
                                    repository!!.requestDeletion(acknowledged = true, confirmation = confirmText, idempotencyKey = idempotencyKey)
                                }.onSuccess {
                                    disclosure = it
                                    // The confirmation text is cleared on success, which also
                                    // keeps the request button disabled.
                                    confirmText = ""
                                    // A local notification is written only after the server
                                    // accepts the request.
                                    context.createConsentNotification(AppNotificationAction.ACCOUNT_DELETION)
                                }.onFailure {
                                    error = it.toUserMessage("注销申请失败，可稍后重试")
                                }
                                // Cleared after both outcomes so a failed request can be retried
                                // with the same key.
                                busy = false
                            }
                        }
                    },
                    enabled = !busy
                ) { Text("收到，提交申请") }
            },
            dismissButton = {
                TextButton(onClick = { showFinalConfirmation = false }, enabled = !busy) {
                    Text("返回修改")
                }
            },
            title = { Text("最终确认注销账号") },
            text = {
                Text(
                    "启用后账号将进入 30 天冷静期并无法继续登录；期满尽力清理可清理内容。法律、审计、拒付争议或欺诈亭留证可依法保留。点击提交后将敏感操作通知写入本机加密通知链路，申请状态仍以服务端确认为准。",
                    color = TriptzColors.textSecondary
                )
            }
        )
    }
}

@Composable
fun BlockedUsersScreen(
    repository: SafetyRepository?,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var users by remember { mutableStateOf(emptyList<BlockedUser>()) }
    var error by remember { mutableStateOf<String?>(null) }
    var busyUser by remember { mutableStateOf<String?>(null) }
    // With no repository the list stays empty and no error is shown.
    suspend fun refresh() {
        if (repository != null) users = repository.getBlockedUsers()
    }
    LaunchedEffect(repository) {
        // Keyed on the repository, so the list reloads when a different one is supplied.
        runCatching { refresh() }.onFailure { error = it.toUserMessage("黑名单加载失败") }
    }
    BackHandler(onBack = onDismiss)
    Surface(modifier = Modifier.fillMaxSize().testTag("blocked-users-screen"), color = TriptzColors.backgroundSecondary) {
        Column(modifier = Modifier.fillMaxSize()) {
            SafetyTopBar("黑名单管理", onDismiss)
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("拉黑后双方在内容、评论、路线、向导发现和即时通讯中隔离。", color = TriptzColors.textSecondary)
                // A load error takes the place of the empty-list text, and is only visible while
                // the list is empty.
                if (users.isEmpty()) Text(error ?: "暂无已拉黑用户", color = TriptzColors.textTertiary)
                users.forEach { user ->
                    SafetyCard {
                        // Only the last six characters of the id are shown.
                        Text("用户尾号 ${user.user.id.takeLast(6)}", fontWeight = FontWeight.Bold)
                        Text("拉黑时间：${user.blockedAt.formatDateTime()}", style = MaterialTheme.typography.bodySmall, color = TriptzColors.textSecondary)
                        TextButton(
                            onClick = {
                                busyUser = user.user.id
                                scope.launch {
                                    // After a successful unblock the list is reloaded from the
                                    // server rather than edited locally. If that reload fails, the
                                    // error is shown even though the unblock itself went through.
                                    runCatching { repository!!.unblock(user.user.id); refresh() }
                                        .onFailure { error = it.toUserMessage("解除拉黑失败") }
                                    busyUser = null
                                }
                            },
                            enabled = busyUser != user.user.id
                        ) { Text(if (busyUser == user.user.id) "处理中…" else "解除拉黑") }
                    }
                }
            }
        }
    }
}

@Composable
private fun SafetyTopBar(title: String, onBack: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().background(TriptzColors.backgroundPrimary).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SafetyCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().background(TriptzColors.backgroundPrimary, RoundedCornerShape(20.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content
    )
}
