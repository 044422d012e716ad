/*
 * Shows a trip's member list and its pending join requests, and lets the user approve or reject
 * requests and share or copy the trip invitation. The screen keeps its lists in remembered Compose
 * state, filled first from the repository's cache and then by refreshMembers in a coroutine, which
 * replaces them only when both the member fetch and the join-request fetch succeed. Approving or
 * rejecting goes through processJoinRequest, which marks the request as in progress and, on
 * success, forces a fresh reload of both lists. Repository items become display previews through
 * extension mappers that turn numeric role, permission and status codes into fixed labels and
 * shorten ISO-style timestamps to month.day. With no repository, the screen uses the built-in
 * sample lists and makes no network calls.
 */
package com.talnovik.triptz.feature.trip

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.talnovik.triptz.core.network.buildMobileH5OpenUrl
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIcon
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.component.TriptzPullToRefreshStrings
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sample members shown only when no repository is passed in, so the screen still renders with
 * realistic rows.
 */
private val memberPreviews = listOf(
    TripMemberPreview("creator", "阿禾", null, "发起人", "全部管理", "已加入", "创建于 05.01"),
    TripMemberPreview("admin", "小满", null, "管理员", "协作管理", "已加入", "加入于 05.03"),
    TripMemberPreview("member", "林夕", null, "成员", "查看与确认", "已加入", "加入于 05.05")
)

/**
 * Sample join request used in the same repository-less case as memberPreviews.
 */
private val joinRequestPreviews = listOf(
    TripJoinRequestPreview("pending", "北北", null, "申请加入", "申请于 05.10")
)

@Composable
fun TripMembersScreen(
    trip: TripSummary,
    tripRepository: TripRepository? = null,
    onBack: () -> Unit,
    onOpenPublicInvite: () -> Unit,
    onCopyShareCode: (String, Long) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on repository and trip id so a different trip starts from that trip's cache rather
    // than the previous trip's lists; null means nothing is cached yet.
    val loadedMembers = remember(tripRepository, trip.id) {
        mutableStateOf(tripRepository?.peekMyTripMembers(trip.id)?.map { it.toTripMemberPreview() })
    }
    val loadedJoinRequests = remember(tripRepository, trip.id) {
        // Only requests still in the Pending status are kept, so approved, rejected or cancelled
        // requests never appear in the review list.
        mutableStateOf(tripRepository?.peekMyTripJoinRequests(trip.id)?.filter { it.status == TravelTripJoinRequestStatuses.Pending }?.map { it.toTripJoinRequestPreview() })
    }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Id of the join request whose approve or reject call is in flight; null when none is running.
    val processingRequestId = remember { mutableStateOf<String?>(null) }
    // A null loaded value falls back to the samples only without a repository; with a repository
    // the list stays empty until the cache or the fetch fills it.
    val members = loadedMembers.value ?: if (tripRepository == null) memberPreviews else emptyList()
    val joinRequests = loadedJoinRequests.value ?: if (tripRepository == null) joinRequestPreviews else emptyList()
    val totalCount = members.size
    val pendingCount = joinRequests.size
    // Manager rights come from either the creator or admin role or the Manage permission level, so
    // a plain member with Manage permission also counts as a manager.
    val isManager = trip.myRole == TravelTripMemberRoles.Creator || trip.myRole == TravelTripMemberRoles.Admin ||
        trip.myPermissionLevel == TravelTripPermissionLevels.Manage
    // Runs once per repository and trip id; refreshMembers does the work on the remembered scope,
    // not on this effect's own coroutine.
    LaunchedEffect(tripRepository, trip.id) {
        refreshMembers(
            repository = tripRepository,
            summary = trip,
            scope = scope,
            loadedMembers = loadedMembers,
            loadedJoinRequests = loadedJoinRequests,
            isLoading = isLoading,
            errorMessage = errorMessage
        )
    }
    // Pull-to-refresh always forces a reload, skipping the cache peek that the initial load uses.
    TripSecondaryScaffold(
        title = "成员与审核",
        subtitle = "",
        onBack = onBack,
        modifier = Modifier.testTag("trip-members-page-${trip.id}"),
        isRefreshing = isLoading.value,
        onRefresh = {
            refreshMembers(
                repository = tripRepository,
                summary = trip,
                scope = scope,
                loadedMembers = loadedMembers,
                loadedJoinRequests = loadedJoinRequests,
                isLoading = isLoading,
                errorMessage = errorMessage,
                forceRefresh = true
            )
        },
        refreshStrings = TriptzPullToRefreshStrings(
            refreshing = "正在同步成员"
        ),
        refreshTestTag = "trip-members-refresh",
        content = { TripMembersScreenTripMembersScreenClosure4(
            errorMessage,
            members,
            joinRequests,
            isManager,
            onOpenPublicInvite,
            trip,
            context,
            onCopyShareCode,
            tripRepository,
            scope,
            loadedMembers,
            loadedJoinRequests,
            processingRequestId,
            isLoading
        )(this) }
    )
}

/**
 * Reloads members and pending join requests into the given states; it returns at once and does the
 * fetching in a coroutine launched on scope.
 */
private fun refreshMembers(
    repository: TripRepository?,
    summary: TripSummary,
    scope: CoroutineScope,
    loadedMembers: MutableState<List<TripMemberPreview>?>,
    loadedJoinRequests: MutableState<List<TripJoinRequestPreview>?>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    forceRefresh: Boolean = false
) {
    // Without a repository there is nothing to load, so the sample lists stay in place.
    if (repository == null) return
    // Show cached data right away unless a forced refresh was requested
    if (!forceRefresh) {
        // The cache is read synchronously before the launch, so cached rows appear before the
        // loading flag is set; a null peek leaves the current list alone.
        repository.peekMyTripMembers(summary.id)?.let { loadedMembers.value = it.map { item -> item.toTripMemberPreview() } }
        repository.peekMyTripJoinRequests(summary.id)?.let { loadedJoinRequests.value = it.filter { request -> request.status == TravelTripJoinRequestStatuses.Pending }.map { request -> request.toTripJoinRequestPreview() } }
    }
    // The loading flag and error are reset inside the coroutine, so the pull-to-refresh indicator
    // reflects the running fetch.
    scope.launch {
        isLoading.value = true
        errorMessage.value = null
        // Both fetches run one after the other in a single runCatching; if the second throws,
        // neither list is replaced, so members and requests never come from different fetches.
        runCatching {
            val previews = repository.getMyTripMembers(summary.id, forceRefresh = forceRefresh)
                .map { it.toTripMemberPreview() }
            val joinRequests = repository.getMyTripJoinRequests(summary.id, forceRefresh = forceRefresh)
                .filter { it.status == TravelTripJoinRequestStatuses.Pending }
                .map { request -> request.toTripJoinRequestPreview() }
            // The pair is unpacked in onSuccess so both states are written together.
            previews to joinRequests
        }
            .onSuccess { (previews, joinRequests) ->
                loadedMembers.value = previews
                loadedJoinRequests.value = joinRequests
            }
            .onFailure {
                // The failure becomes a user-facing text, with the given default message as
                // fallback; the lists keep whatever they showed before.
                errorMessage.value = it.toUserMessage("成员同步失败")
            }
        // Cleared after success or failure alike, since runCatching absorbs the exception.
        isLoading.value = false
    }
}

/**
 * Sends an approve or reject decision for one join request and reloads the lists when the call
 * succeeds.
 */
internal fun processJoinRequest(
    repository: TripRepository?,
    scope: CoroutineScope,
    processingRequestId: MutableState<String?>,
    errorMessage: MutableState<String?>,
    summary: TripSummary,
    loadedMembers: MutableState<List<TripMemberPreview>?>,
    loadedJoinRequests: MutableState<List<TripJoinRequestPreview>?>,
    isLoading: MutableState<Boolean>,
    requestId: String,
    approve: Boolean
) {
    if (repository == null) return
    scope.launch {
        // Set before the call so the card for this request can show its in-progress label while
        // the request runs.
        processingRequestId.value = requestId
        errorMessage.value = null
        runCatching {
            repository.processMyTripJoinRequest(
                id = summary.id,
                requestId = requestId,
                approve = approve,
                approvalRemark = if (approve) "同意加入行程" else "拒绝加入行程"
            )
        }.onSuccess {
            // A forced refresh is needed so the handled request drops out of the pending list and
            // an approved user shows up among the members.
            refreshMembers(repository, summary, scope, loadedMembers, loadedJoinRequests, isLoading, errorMessage, forceRefresh = true)
        }.onFailure {
            errorMessage.value = it.toUserMessage("处理加入申请失败")
        }
        // refreshMembers launches its own coroutine, so this id is cleared as soon as the decision
        // call ends, without waiting for the reload.
        processingRequestId.value = null
    }
}

/**
 * Copies the invitation token to the clipboard, then passes the token and the clip's timestamp to
 * the caller and shows a confirmation toast.
 */
internal fun copyShareCode(context: Context, summary: TripSummary, onCopyShareCode: (String, Long) -> Unit) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The token is built from the trip title and share code, the same way shareTripInvite builds
    // it.
    val token = TripInviteToken.build(summary.title, summary.shareCode)
    clipboard.setPrimaryClip(ClipData.newPlainText("行程邀请口令", token))
    // The timestamp is read back from the clip just set; 0 is passed when the clipboard gives no
    // description.
    val clipTimestamp = clipboard.primaryClipDescription?.timestamp ?: 0L
    onCopyShareCode(token, clipTimestamp)
    Toast.makeText(context, "邀请口令已复制，发送给好友即可一键加入", Toast.LENGTH_SHORT).show()
}

/**
 * Opens the system share sheet with a plain-text invitation.
 */
internal fun shareTripInvite(summary: TripSummary, context: Context) {
    // The link points at the trip-invite path with the share code appended.
    val inviteUrl = buildMobileH5OpenUrl("trip-invite/${summary.shareCode}")
    val token = TripInviteToken.build(summary.title, summary.shareCode)
    // The text holds the title, the link, the share code and the token on separate lines, so the
    // receiver can join by any of them.
    val shareText = "一起加入「${summary.title}」\n点击链接加入：$inviteUrl\n分享码：${summary.shareCode}\n$token"
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, summary.title)
        putExtra(Intent.EXTRA_TEXT, shareText)
    }
    context.startActivity(Intent.createChooser(intent, "分享行程"))
}

/**
 * Rounded, translucent button with an icon followed by a label; clicks go to onClick, which does
 * nothing by default.
 */
@Composable
internal fun TripMemberActionButton(
    label: String,
    source: TriptzIconSource,
    testTag: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(TriptzColors.backgroundPrimary.copy(alpha = 0.24f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag(testTag),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TriptzIcon(source = source, contentDescription = null, modifier = Modifier.size(16.dp), tint = TriptzColors.textSecondary)
        Spacer(modifier = Modifier.size(6.dp))
        Text(label, color = TriptzColors.textPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Card for one pending join request: avatar, name, status label and request time, with reject and
 * approve buttons below.
 */
@Composable
internal fun TripReviewCandidateCard(
    preview: TripJoinRequestPreview,
    isProcessing: Boolean,
    enabled: Boolean,
    onApprove: () -> Unit,
    onReject: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(TriptzColors.backgroundPrimary.copy(alpha = 0.28f))
            .border(1.dp, TriptzColors.borderLight.copy(alpha = 0.72f), RoundedCornerShape(20.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TripMemberAvatar(name = preview.name, avatarUrl = preview.avatarUrl)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(preview.name, color = TriptzColors.textPrimary, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                Text("${preview.detail} · ${preview.createdText}", color = TriptzColors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
            // isProcessing only changes the labels here and on the buttons; whether the buttons
            // respond is decided by enabled.
            TripTinyPill(text = if (isProcessing) "处理中" else "下一位候选", textColor = TriptzColors.brandGreenDark, backgroundColor = TriptzColors.brandGreenTint)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Both buttons share one enabled flag, so they are always enabled or disabled
            // together.
            TripDecisionButton(
                text = if (isProcessing) "处理中" else "拒绝",
                source = TriptzIconSource.Brand(TriptzBrandIcons.Close),
                testTag = "trip-member-review-reject-${preview.id}",
                destructive = true,
                enabled = enabled,
                modifier = Modifier.weight(1f),
                onClick = onReject
            )
            TripDecisionButton(
                text = if (isProcessing) "处理中" else "通过",
                source = TriptzIconSource.Brand(TriptzBrandIcons.Check),
                testTag = "trip-member-review-approve-${preview.id}",
                destructive = false,
                enabled = enabled,
                modifier = Modifier.weight(1f),
                onClick = onApprove
            )
        }
    }
}

/**
 * Fixed-height decision button whose colors come from enabled and destructive.
 */
@Composable
private fun TripDecisionButton(
    text: String,
    source: TriptzIconSource,
    testTag: String,
    destructive: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Disabled is checked first, so a disabled destructive button gets the neutral disabled
    // colors, not the destructive ones.
    val containerColor = if (!enabled) Color(0xFFF4F4F5) else if (destructive) Color(0xFFFFF7ED) else TriptzColors.brandGreenTint
    val borderColor = if (!enabled) TriptzColors.borderLight else if (destructive) Color(0xFFFED7AA) else TriptzColors.brandGreenTint.copy(alpha = 0.82f)
    val contentColor = if (!enabled) TriptzColors.textTertiary else if (destructive) TriptzColors.favorite else TriptzColors.brandGreenDark
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(containerColor)
            .border(1.dp, borderColor, RoundedCornerShape(20.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp)
            .testTag(testTag),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TriptzIcon(source = source, contentDescription = null, modifier = Modifier.size(16.dp), tint = contentColor)
        Spacer(modifier = Modifier.size(6.dp))
        Text(text, color = contentColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Row showing one member's avatar, name, role, permission and join text, with a status pill on the
 * right.
 */
@Composable
internal fun TripMemberRow(preview: TripMemberPreview) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(TriptzColors.backgroundPrimary.copy(alpha = 0.24f))
            .padding(12.dp)
            .testTag("trip-member-row-${preview.id}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TripMemberAvatar(name = preview.name, avatarUrl = preview.avatarUrl)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(preview.name, color = TriptzColors.textPrimary, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
            Text(preview.role, color = TriptzColors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            Text(preview.permission, color = TriptzColors.textTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
            Text(preview.joinedText, color = TriptzColors.textTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
        }
        // Any member whose status is not Active gets the alternate text and background colors, so
        // pending, rejected and removed members look alike.
        TripTinyPill(text = preview.status, textColor = if (preview.pending) TriptzColors.favorite else TriptzColors.brandGreenDark, backgroundColor = if (preview.pending) Color(0xFFFFF7ED) else TriptzColors.brandGreenTint)
    }
}

@Composable
private fun TripMemberAvatar(name: String, avatarUrl: String?) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(TriptzColors.brandGreenTint.copy(alpha = 0.72f)),
        contentAlignment = Alignment.Center
    ) {
        // A null or blank URL shows a profile icon with the name's first character in the
        // bottom-end corner; an empty name leaves that text empty.
        if (avatarUrl.isNullOrBlank()) {
            TriptzBrandIcon(TriptzBrandIcons.Profile, null, Modifier.size(18.dp), TriptzColors.brandGreen)
            Text(name.take(1), color = TriptzColors.brandGreenDark, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall, modifier = Modifier.align(Alignment.BottomEnd))
        } else {
            // Cropped to fill the circle; the image is loaded asynchronously from the URL.
            AsyncImage(
                model = avatarUrl,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Single-line label on a colored background, cut off with an ellipsis when too long.
 */
@Composable
internal fun TripTinyPill(
    text: String,
    textColor: Color,
    backgroundColor: Color
) {
    Text(
        text = text,
        color = textColor,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(backgroundColor)
            .padding(horizontal = 10.dp, vertical = 6.dp)
    )
}

/**
 * Maps a repository member to display fields; a blank display name falls back to the user name.
 */
private fun TravelTripMemberItem.toTripMemberPreview(): TripMemberPreview {
    return TripMemberPreview(
        id = id,
        name = displayName.ifBlank { userName },
        avatarUrl = avatarUrl,
        role = role.toTravelTripRoleText(),
        permission = permissionLevel.toTravelTripPermissionText(),
        status = status.toTravelTripMemberStatusText(),
        joinedText = joinedAtUtc?.toTripMemberDateText()?.let { "加入于 $it" } ?: "待加入",
        pending = status != TravelTripMemberStatuses.Active
    )
}

/**
 * Maps a join request to display fields; its status code becomes the detail label.
 */
private fun TravelTripJoinRequestItem.toTripJoinRequestPreview(): TripJoinRequestPreview {
    return TripJoinRequestPreview(
        id = id,
        name = displayName.ifBlank { userName },
        avatarUrl = avatarUrl,
        detail = status.toTravelTripJoinRequestStatusText(),
        createdText = createdAt.toTripMemberDateText()?.let { "申请于 $it" } ?: "刚刚申请"
    )
}

/**
 * Role code 1 gives the creator label, 2 the admin label, and any other value, including unknown
 * ones, the member label.
 */
private fun Int.toTravelTripRoleText(): String {
    return when (this) {
        1 -> "发起人"
        2 -> "管理员"
        else -> "成员"
    }
}

/**
 * Permission code 3 gives the full-management label, 2 the collaborative one, and anything else
 * the view-and-confirm label.
 */
private fun Int.toTravelTripPermissionText(): String {
    return when (this) {
        3 -> "全部管理"
        2 -> "协作管理"
        else -> "查看与确认"
    }
}

/**
 * Codes 1, 3 and 4 map to pending, rejected and removed; every other code reads as joined.
 */
private fun Int.toTravelTripMemberStatusText(): String {
    return when (this) {
        1 -> "待审核"
        3 -> "已拒绝"
        4 -> "已移除"
        else -> "已加入"
    }
}

/**
 * Codes 2, 3 and 4 map to approved, rejected and cancelled; any other code reads as a join
 * request.
 */
private fun Int.toTravelTripJoinRequestStatusText(): String {
    return when (this) {
        2 -> "已通过"
        3 -> "已拒绝"
        4 -> "已取消"
        else -> "申请加入"
    }
}

/**
 * Join policy 1 means joining directly; any other value reads as joining with review.
 */
internal fun TripSummary.joinPolicyText(): String = when (joinPolicy) {
    1 -> "直接加入"
    else -> "需审核加入"
}

/**
 * Uses only the first ten characters, so a timestamp whose date part is year-month-day with
 * hyphens gives month.day; the parts are not checked to be numbers.
 */
private fun String.toTripMemberDateText(): String? {
    val parts = take(10).split("-")
    // A string without exactly two hyphens in its first ten characters, such as a year and month
    // only, has a part count other than three and returns null.
    if (parts.size != 3) return null
    return "${parts[1]}.${parts[2]}"
}
