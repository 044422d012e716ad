/*
 * Compose UI for the safety features: a report dialog, an account deletion screen with a final
 * confirmation dialog, and a blocked users list. All of them read from a nullable SafetyRepository
 * and do nothing on the network while it is null. Each screen keeps its state in remembered
 * MutableState holders and passes those same holders into helper composables, so the helpers write
 * values the parent then renders. Server data is loaded once per repository in a LaunchedEffect,
 * and failures become a user-facing message string. A busy flag blocks dismissal and disables
 * actions while a request is running.
 */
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
import androidx.compose.runtime.MutableState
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
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Reports one target. The loaded policy supplies the reason list, the allowed evidence content
 * types and the evidence count limit. The evidence picker and its list stay hidden until the
 * policy has loaded.
 */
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
    // Each value is kept both as a holder and as a delegated var. The local code uses the var, and
    // the holders go to the closure helpers, so both sides share the same state.
    val policyState = remember { mutableStateOf<SafetyReportPolicy?>(null) }
    var policy by policyState
    val reasonState = remember { mutableStateOf<String?>(null) }
    var reason by reasonState
    val descriptionState = remember { mutableStateOf("") }
    var description by descriptionState
    val evidenceUrisState = remember { mutableStateOf(emptyList<Uri>()) }
    var evidenceUris by evidenceUrisState
    val uploadedEvidenceState = remember { mutableStateOf(mapOf<Uri, String>()) }
    var uploadedEvidence by uploadedEvidenceState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // This is keyed on target type and id, so switching to another target issues a fresh key.
    // Recompositions for the same target keep the key.
    val idempotencyKeyState = remember(targetType, targetId) { mutableStateOf(UUID.randomUUID().toString()) }
    // Payload the current idempotency key was issued for; a changed payload needs a fresh key
    val idempotencyPayloadState = remember(targetType, targetId) { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // Picks made before the policy loads are dropped. Each Uri is kept only if the content
    // resolver's type for it is in the policy's allowed list.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val currentPolicy = policy ?: return@rememberLauncherForActivityResult
        val allowed = uris.filter { uri ->
            context.contentResolver.getType(uri) in currentPolicy.allowedEvidenceContentTypes
        }
        if (allowed.size != uris.size) error = "部分文件格式不受支持，仅可选择 JPG、PNG、WebP 或 PDF"
        // distinct drops files that were picked again, and earlier selections come first so they
        // survive trimming. Example with a limit of 3: 2 already chosen plus 2 new gives 4, so the
        // error is set and the first 3 are kept.
        val merged = (evidenceUris + allowed).distinct()
        if (merged.size > currentPolicy.maxEvidenceFiles) error = "举报证据最多选择 ${currentPolicy.maxEvidenceFiles} 个文件"
        evidenceUris = merged.take(currentPolicy.maxEvidenceFiles)
        // Keeps the map of uploaded evidence limited to URIs that are still selected.
        uploadedEvidence = uploadedEvidence.filterKeys { it in evidenceUris }
    }
    // Runs once per repository. The first reason is preselected; if the policy has no reasons, the
    // selection stays null.
    LaunchedEffect(repository) {
        repository ?: return@LaunchedEffect
        runCatching { repository.getReportPolicy() }
            .onSuccess {
                policy = it
                reasons = it.reasons
                reason = it.reasons.firstOrNull()?.value
            }
            .onFailure { error = it.toUserMessage("举报策略加载失败") }
    }
    // An outside tap or back press is ignored while busy, so the dialog cannot close mid-request.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        // The submit button and its coroutine (SafetyScreensSafetyReportDialogClosure3*) upload the
        // evidence and create the report through the repository.
        confirmButton = {
            SafetyScreensSafetyReportDialogClosure3(
                repository, scope, idempotencyPayloadState, idempotencyKeyState, context, targetType, targetId, onSubmitted,
                reasonState, busyState, errorState, policyState, descriptionState, evidenceUrisState, uploadedEvidenceState,
            )()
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
                // The spinner shows only while no reasons and no error exist. A policy with an
                // empty reason list therefore leaves it spinning.
                if (reasons.isEmpty() && error == null) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
                reasons.forEach { item ->
                    Row(modifier = Modifier.fillMaxWidth().clickable { reason = item.value }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = reason == item.value, onClick = { reason = item.value }, modifier = Modifier.testTag("safety-report-reason-${item.value}"))
                        Text(item.label)
                    }
                }
                // Input longer than 1000 characters, including pasted text, is cut to the first
                // 1000.
                OutlinedTextField(description, { description = it.take(1000) }, modifier = Modifier.fillMaxWidth().testTag("safety-report-description"), label = { Text("补充说明") }, minLines = 3)
                policy?.let { currentPolicy ->
                    TextButton(onClick = { filePicker.launch("*/*") }, enabled = !busy && evidenceUris.size < currentPolicy.maxEvidenceFiles) {
                        SafetyScreensSafetyReportDialogClosure5x1x3x2(currentPolicy, evidenceUrisState)(this)
                    }
                    // Numbering is 1-based for display. A Uri without a last path segment shows a
                    // generic label.
                    evidenceUris.forEachIndexed { index, uri ->
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "证据 ${index + 1}：${uri.lastPathSegment ?: "已选择文件"}",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodySmall
                            )
                            // Removing a file drops both its selection and any upload entry for
                            // it.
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

/**
 * Loads deletion eligibility and draws the screen body through a helper only while the repository
 * is non-null. The final confirmation dialog appears whenever its flag is set.
 */
@Composable
fun AccountDeletionScreen(
    repository: SafetyRepository?,
    onDismiss: () -> Unit,
    onOpenNotice: () -> Unit,
    onDeleted: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val eligibility = remember { mutableStateOf<AccountDeletionEligibility?>(null) }
    val code = remember { mutableStateOf("") }
    val confirmed = remember { mutableStateOf(false) }
    val showFinalConfirmation = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val deletionResult = remember { mutableStateOf<AccountDeletionRequestResult?>(null) }
    // One trace id for the life of this screen, so repeated final confirmations send the same
    // deletion request rather than new ones.
    val clientTraceId = remember { UUID.randomUUID().toString() }
    // Leaving is blocked once a request was accepted until the receipt has been acknowledged
    val handleBack: () -> Unit = remember(onDismiss) {
        {
            if (deletionResult.value == null) {
                onDismiss()
            } else {
                message.value = "请先保存申请编号，再点击完成并退出"
            }
        }
    }
    // While busy, this handler does not intercept back presses.
    BackHandler(enabled = !busy.value, onBack = handleBack)
    LaunchedEffect(repository) {
        repository ?: return@LaunchedEffect
        // A failed eligibility check leaves eligibility null and shows the message instead.
        runCatching { repository.getDeletionEligibility() }
            .onSuccess { eligibility.value = it }
            .onFailure { message.value = it.toUserMessage("注销条件检查失败") }
    }
    Surface(
        modifier = Modifier.fillMaxSize().imePadding().testTag("account-deletion-screen"),
        color = TriptzColors.backgroundSecondary
    ) {
        // With a null repository the surface draws nothing.
        if (repository != null) {
            AccountDeletionScreenContent(
                handleBack, onOpenNotice, deletionResult, onDeleted, repository, scope, context, busy, message,
                eligibility, code, confirmed, showFinalConfirmation,
            )()
        }
    }
    if (showFinalConfirmation.value) {
        // Cannot be dismissed while busy. "Back to edit" only hides the dialog, so the entered
        // code and checkbox stay as they were.
        AlertDialog(
            onDismissRequest = { if (!busy.value) showFinalConfirmation.value = false },
            confirmButton = {
                SafetyScreensAccountDeletionScreenClosure4(
                    repository, scope, clientTraceId, context, busy, code, deletionResult, showFinalConfirmation, message,
                )()
            },
            dismissButton = {
                TextButton(onClick = { showFinalConfirmation.value = false }, enabled = !busy.value) {
                    Text("返回修改")
                }
            },
            title = { Text("最终确认注销账号") },
            text = {
                Text(
                    "启用后账号将进入 30 天冷静期并无法继续登录；期满尽力清理可清理内容。法律、审计、拒付争议或欺诈亭留证可依法保留。申请状态以服务端确认为准。",
                    color = TriptzColors.textSecondary
                )
            }
        )
    }
}

/** What deletion means, with the link to the full notice. */
@Composable
internal fun AccountDeletionNotice(onOpenNotice: () -> Unit) {
    // Static explanation of the cooling-off period and retention; the button defers to the
    // caller's notice screen.
    Text("注销不是立即物理删除", fontWeight = FontWeight.Bold)
    Text("进入 30 天冷静期并停止登录；期内可撤回。期满后会尽力清理可清理内容、IM 投递与媒体。审计日志和法定留存材料可能按法律要求保留。")
    TextButton(onClick = onOpenNotice) { Text("查看注销说明") }
}

/**
 * Lists each blocker as a bullet under a danger-colored heading. An empty list leaves only the
 * heading.
 */
@Composable
internal fun BlockersContent(status: AccountDeletionEligibility) {
    Text("当前不可注销", color = TriptzColors.danger, fontWeight = FontWeight.Bold)
    status.blockers.forEach { Text("• $it", color = TriptzColors.textSecondary) }
}

/**
 * Warnings are bullets with no heading; an empty list renders nothing.
 */
@Composable
internal fun WarningsContent(status: AccountDeletionEligibility) {
    status.warnings.forEach { Text("• $it", color = TriptzColors.textSecondary) }
}

/**
 * The accepted request: its number and expected completion, a status refresh through the status
 * query token, and the only way out once accepted, which reports deletion rather than dismissal.
 */
@Composable
internal fun DeletionResultContent(
    result: AccountDeletionRequestResult,
    onDeleted: () -> Unit,
    repository: SafetyRepository,
    scope: CoroutineScope,
    context: Context,
    busy: MutableState<Boolean>,
    deletionResult: MutableState<AccountDeletionRequestResult?>,
    message: MutableState<String?>,
) {
    // Everything shown comes from the current result, so a status refresh redraws this with new
    // values.
    Text("申请已受理", color = TriptzColors.success, fontWeight = FontWeight.Bold)
    Text("申请编号：${result.id}")
    Text("预计完成：${result.expectedCompletedAtUtc}", color = TriptzColors.textSecondary)
    // The failure reason is shown only when the result carries one.
    result.failureReason?.let { Text(it, color = TriptzColors.danger) }
    // The refresh button exists only when the result has a status query token, which is sent
    // together with the request id.
    result.statusQueryToken?.let { token ->
        TextButton(
            onClick = {
                scope.launch {
                    // busy is set before the call and cleared after runCatching. A failed query
                    // still re-enables the controls.
                    busy.value = true
                    runCatching { repository.getDeletionRequestStatus(result.id, token) }
                        .onSuccess { deletionResult.value = it }
                        .onFailure { message.value = it.toUserMessage("注销状态查询失败") }
                    busy.value = false
                }
            },
            enabled = !busy.value
        ) { Text("刷新申请状态") }
    }
    // While a result is present, handleBack refuses to leave, so this button is the way out. It
    // calls onDeleted, not onDismiss.
    OutlinedButton(onClick = onDeleted, modifier = Modifier.fillMaxWidth()) { Text("完成并退出") }
}

/**
 * Loads the blocked users once per repository and renders one card per user; each card's content
 * comes from a helper that shares the list, error and per-user busy holders.
 */
@Composable
fun BlockedUsersScreen(
    repository: SafetyRepository?,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val usersState = remember { mutableStateOf(emptyList<BlockedUser>()) }
    val users by usersState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyUserState = remember { mutableStateOf<String?>(null) }
    // Wraps the file-level refresh, doing nothing when the repository is null.
    suspend fun refresh() {
        if (repository != null) refresh(repository, usersState)
    }
    LaunchedEffect(repository) {
        // Load errors are caught and shown; the list stays as it was.
        runCatching { refresh() }.onFailure { error = it.toUserMessage("黑名单加载失败") }
    }
    // Back is always handled here, even while a per-user action is running.
    BackHandler(onBack = onDismiss)
    Surface(modifier = Modifier.fillMaxSize().testTag("blocked-users-screen"), color = TriptzColors.backgroundSecondary) {
        Column(modifier = Modifier.fillMaxSize()) {
            SafetyTopBar("黑名单管理", onDismiss)
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("拉黑后双方在内容、评论、路线、向导发现和即时通讯中隔离。", color = TriptzColors.textSecondary)
                // The error replaces the empty-list placeholder. When users exist, the error is
                // not shown at this point.
                if (users.isEmpty()) Text(error ?: "暂无已拉黑用户", color = TriptzColors.textTertiary)
                users.forEach { user ->
                    SafetyCard {
                        SafetyScreensBlockedUsersScreenClosure2x1x1x1x1(repository, scope, user, busyUserState, usersState, errorState)(this)
                    }
                }
            }
        }
    }
}

/** Reads the blocked users from the server into [users]. */
internal suspend fun refresh(repository: SafetyRepository, users: MutableState<List<BlockedUser>>) {
    // Replaces the whole list with the server's result. Exceptions propagate to the caller, which
    // decides how to report them.
    users.value = repository.getBlockedUsers()
}

@Composable
internal fun SafetyTopBar(title: String, onBack: () -> Unit) {
    // Shared header with a back icon; the title is plain text.
    Row(modifier = Modifier.fillMaxWidth().background(TriptzColors.backgroundPrimary).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun SafetyCard(content: @Composable ColumnScope.() -> Unit) {
    // Rounded, padded container that hands its ColumnScope to the content with 8dp spacing between
    // children.
    Column(
        modifier = Modifier.fillMaxWidth().background(TriptzColors.backgroundPrimary, RoundedCornerShape(20.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content
    )
}
