/*
 * Shows a trip invite reached through a share code and lets the current user join directly or
 * request to join. TripPublicInviteScreen owns the share, join result, loading, joining and error
 * states. It loads the share from the repository when the screen opens and on pull-to-refresh,
 * first showing any snapshot the repository already holds. Without a repository it shows a preview
 * built from the trip summary instead. joinTrip writes into the same state holders the bottom bar
 * receives, so a join outcome recomposes the action text and policy card.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.component.TriptzPullToRefreshStrings
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun TripPublicInviteScreen(
    trip: TripSummary,
    repository: TripRepository? = null,
    onBack: () -> Unit
) {
    val repo = repository
    val scope = rememberCoroutineScope()
    // Keyed on the repository and share code, so switching to another code resets the state to
    // that code's snapshot; seeding it from peekOpenTripShare lets a share the repository already
    // has appear on the first frame.
    val shareState = remember(repo, trip.shareCode) {
        mutableStateOf<OpenTravelTripShare?>(repo?.peekOpenTripShare(trip.shareCode))
    }
    var share by shareState
    // Keyed on trip.id, so a join result from one trip is dropped when a different trip is shown.
    val joinResultState = remember(trip.id) { mutableStateOf<TravelTripJoinResult?>(null) }
    val joinResult by joinResultState
    var isLoading by remember { mutableStateOf(false) }
    // Kept as a MutableState rather than a delegate so the bottom bar and joinTrip can write it
    // through .value.
    val isJoiningState = remember { mutableStateOf(false) }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState

    // Does nothing without a repository. A normal load shows the peeked snapshot before fetching.
    // A forced load skips the snapshot, so the current share stays on screen until the fetch
    // returns. A failed fetch keeps the last share and only sets the error text.
    fun loadShare(forceRefresh: Boolean = false) {
        if (repo == null) {
            return
        }
        if (!forceRefresh) {
            val snapshot = repo.peekOpenTripShare(trip.shareCode)
            if (snapshot != null) {
                share = snapshot
            }
        }
        // The error is cleared when each load starts, and isLoading is reset after success or
        // failure alike, which ends the refresh indicator either way.
        scope.launch {
            isLoading = true
            errorMessage = null
            runCatching {
                repo.getOpenTripShare(trip.shareCode, forceRefresh = forceRefresh)
            }.onSuccess {
                share = it
            }.onFailure {
                errorMessage = it.toUserMessage("邀请预览加载失败")
            }
            isLoading = false
        }
    }

    // Runs on entry and again whenever the repository or share code changes; it never forces a
    // refresh, so any snapshot is used first.
    LaunchedEffect(repo, trip.shareCode) {
        loadShare()
    }

    // Without a repository, a preview built from the trip summary is shown instead.
    val resolvedShare = share ?: if (repo == null) trip.toOpenTravelTripSharePreview() else null
    // True while nothing is resolved, or when the user cannot act on the invite. For example, a
    // share that is not archived, has no membership or pending request, and has
    // canCurrentUserDirectJoin false but canCurrentUserRequestJoin true is available and shows
    // 申请加入.
    val isInviteUnavailable = resolvedShare == null ||
        resolvedShare.isArchived ||
        resolvedShare.isCurrentUserMember ||
        resolvedShare.hasCurrentUserPendingRequest ||
        (!resolvedShare.canCurrentUserDirectJoin && !resolvedShare.canCurrentUserRequestJoin)
    // Order decides the label. Loaded share flags are checked before the local join result, and
    // joined (status 2) is checked before pending (status 1). A member with a leftover pending
    // flag therefore still sees 已加入行程.
    val actionText = when {
        resolvedShare == null -> "加载中"
        resolvedShare.isArchived -> "行程已归档"
        resolvedShare.isCurrentUserMember -> "已加入行程"
        joinResult?.status == 2 -> "已加入行程"
        resolvedShare.hasCurrentUserPendingRequest -> "已提交申请"
        joinResult?.status == 1 -> "已提交申请"
        resolvedShare.canCurrentUserDirectJoin -> "直接加入"
        resolvedShare.canCurrentUserRequestJoin -> "申请加入"
        else -> "当前不可加入"
    }

    // The refresh callback always forces a fetch, and the indicator follows isLoading.
    TripSecondaryScaffold(
        title = "加入行程",
        modifier = Modifier.testTag("trip-public-invite-page-${trip.id}"),
        bottomBar = { TripPublicInviteScreenTripPublicInviteScreenClosure2(
            actionText,
            isInviteUnavailable,
            repo,
            joinResultState,
            trip,
            resolvedShare,
            scope,
            shareState,
            isJoiningState,
            errorMessageState
        )() },
        isRefreshing = isLoading,
        onRefresh = { loadShare(forceRefresh = true) },
        refreshStrings = TriptzPullToRefreshStrings(refreshing = "正在同步邀请信息"),
        refreshTestTag = "trip-public-invite-refresh",
        onBack = onBack
    ) {
        // A load error is shown above the cards, but the cards still render from the last resolved
        // share or from the trip fallback.
        if (!errorMessage.isNullOrBlank()) {
            Text(
                text = errorMessage ?: "邀请预览加载失败",
                color = TriptzColors.like,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold
            )
        }
        TripInviteHeroCard(trip = trip, share = resolvedShare)
        TripInvitePolicyCard(share = resolvedShare, joinResult = joinResult)
    }
}

/**
 * Returns at once when the invite is unavailable. Without a repository it only records a local
 * result: status 2 if the share allows direct join, otherwise 1. With a repository it joins using
 * the loaded share's code, falling back to the trip's code. It stores the result or an error
 * message, and clears the joining flag after either outcome. It does not reload the share.
 */
internal fun joinTrip(
    isInviteUnavailable: Boolean,
    repository: TripRepository?,
    scope: CoroutineScope,
    trip: TripSummary,
    resolvedShare: OpenTravelTripShare?,
    joinResultState: MutableState<TravelTripJoinResult?>,
    isJoiningState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    shareState: MutableState<OpenTravelTripShare?>
) {
    if (isInviteUnavailable) {
        return
    }
    if (repository == null) {
        joinResultState.value = TravelTripJoinResult(
            tripId = trip.id,
            status = if (resolvedShare?.canCurrentUserDirectJoin == true) 2 else 1
        )
        return
    }
    scope.launch {
        isJoiningState.value = true
        errorMessageState.value = null
        runCatching {
            repository.joinMyTrip(shareState.value?.shareCode ?: trip.shareCode)
        }.onSuccess {
            joinResultState.value = it
        }.onFailure {
            errorMessageState.value = it.toUserMessage("申请加入失败")
        }
        isJoiningState.value = false
    }
}

/**
 * Each shown value prefers the loaded share and falls back to the trip summary when the share or
 * that field is null.
 */
@Composable
private fun TripInviteHeroCard(
    trip: TripSummary,
    share: OpenTravelTripShare?
) {
    // An empty tag list on the share also falls back to the trip's tags, not only a null one.
    val tags = share?.tags?.takeIf { it.isNotEmpty() } ?: trip.tags
    val coverImageUrl = share?.coverUrl?.takeIf { it.isNotBlank() }
    // The subtitle formats the share's start and end dates with toInviteDateText. Without a share
    // it uses the trip's preformatted dateRange.
    TripPanelCard(
        title = share?.name ?: trip.title,
        subtitle = share?.let { "${it.startDate.toInviteDateText()} - ${it.endDate.toInviteDateText()}" }
            ?: trip.dateRange
    ) {
        // The trip's cover gradient is the box background, so it shows wherever the image draws
        // nothing, and on its own when no cover URL is set.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(148.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Brush.verticalGradient(listOf(trip.coverStart, trip.coverEnd)))
                .testTag("trip-public-invite-hero")
        ) {
            if (coverImageUrl != null) {
                AsyncImage(
                    model = coverImageUrl,
                    contentDescription = "邀请封面",
                    modifier = Modifier.fillMaxWidth().height(148.dp)
                )
                // Drawn over the image, fading from transparent to a dark tint toward the bottom.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(148.dp)
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0x66122017))))
                )
            } else {
                TriptzBrandIcon(
                    icon = TriptzBrandIcons.Map,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(34.dp),
                    tint = TriptzColors.brandGreen
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TripInviteMetric(
                label = "成员",
                value = "${share?.memberCount ?: trip.members} 人",
                modifier = Modifier.weight(1f)
            )
            TripInviteMetric(
                label = "待审核",
                value = "${share?.pendingJoinRequestCount ?: trip.pendingJoinRequestCount} 条",
                modifier = Modifier.weight(1f)
            )
            TripInviteMetric(
                label = "加入方式",
                value = (share?.joinPolicy ?: trip.joinPolicy).toInviteJoinPolicyText(),
                modifier = Modifier.weight(1f)
            )
        }
        TripTagGroup(tags = tags)
        // The share code line appears only when a share is resolved and its code is not blank.
        share?.shareCode?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = "分享码 $it",
                color = TriptzColors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The chain skips only null values. A blank summaryText is shown as-is rather than falling
        // through to the introduction.
        Text(
            text = share?.summaryText
                ?: share?.introduction
                ?: trip.introduction
                ?: "创建者已发出邀请。",
            color = TriptzColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 5,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun TripInviteMetric(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(TriptzColors.backgroundSecondary)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = label,
            color = TriptzColors.textSecondary,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = value,
            color = TriptzColors.textPrimary,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun TripInvitePolicyCard(share: OpenTravelTripShare?, joinResult: TravelTripJoinResult?) {
    // Without a share, policy 2 is assumed, so the review wording is shown. Any policy other than
    // 1 is treated as review-based below.
    val joinPolicy = share?.joinPolicy ?: 2
    // Joined outranks a pending request, and both outrank the policy text. A local join result
    // counts the same as the share's flags.
    val status = when {
        joinResult?.status == 2 || share?.isCurrentUserMember == true -> "你已加入该行程"
        joinResult?.status == 1 || share?.hasCurrentUserPendingRequest == true -> "申请已提交，等待审核"
        joinPolicy == 1 -> "可通过分享码直接加入"
        else -> "需经创建者或管理员审核后加入。"
    }
    TripPanelCard(title = "加入策略", subtitle = status) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(TriptzColors.brandGreenTint)
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TriptzBrandIcon(
                icon = TriptzBrandIcons.Invite,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = TriptzColors.brandGreen
            )
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = if (joinPolicy == 1) "直接加入" else "等待审核后加入",
                    color = TriptzColors.textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = status,
                    color = TriptzColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Only 1 maps to direct join; every other value, including unknown ones, reads as needing review.
 */
private fun Int.toInviteJoinPolicyText(): String {
    return if (this == 1) "直接加入" else "需审核"
}

/**
 * Keeps the first ten characters and turns hyphens into dots, so yyyy-MM-dd plus any time suffix
 * becomes yyyy.MM.dd. A shorter string is kept whole.
 */
private fun String.toInviteDateText(): String {
    return take(10).replace('-', '.')
}

/**
 * Blank ISO dates fall back to dateRange, which toInviteDateText later cuts to ten characters.
 * Direct join is allowed only for policy 1 and a join request only for policy 2. An archived trip,
 * or any other policy, allows neither, which makes the invite unavailable.
 */
private fun TripSummary.toOpenTravelTripSharePreview(): OpenTravelTripShare {
    return OpenTravelTripShare(
        id = id,
        name = title,
        startDate = startDateIso.ifBlank { dateRange },
        endDate = endDateIso.ifBlank { dateRange },
        introduction = introduction,
        status = status.toTravelTripStatusValue(),
        joinPolicy = joinPolicy,
        shareCode = shareCode,
        memberCount = members,
        pendingJoinRequestCount = pendingJoinRequestCount,
        summaryText = introduction,
        isArchived = isArchived,
        canCurrentUserDirectJoin = !isArchived && joinPolicy == 1,
        canCurrentUserRequestJoin = !isArchived && joinPolicy == 2,
        tags = tags
    )
}

/**
 * The when is exhaustive over TripStatus, so adding a status breaks compilation until it gets a
 * number here.
 */
internal fun TripStatus.toTravelTripStatusValue(): Int {
    return when (this) {
        TripStatus.Planning -> 1
        TripStatus.InProgress -> 2
        TripStatus.Completed -> 3
    }
}
