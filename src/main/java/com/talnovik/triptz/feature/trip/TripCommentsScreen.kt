/*
 * Shows a trip's shared comment list with pull-to-refresh, plus a bottom input capsule for posting
 * new comments. On first show, the screen fills the list from the repository's cached peek, then
 * fetches from the repository inside a LaunchedEffect. Draft, submitting flag, error and list are
 * kept as MutableState holders and handed to the bottom bar, so sendComment, which takes the same
 * holder types, can update what the screen renders. Without a repository, sample comments are
 * shown and sends only append locally. Sending is allowed only for trips that are neither archived
 * nor completed, and only for non-blank trimmed text within the length limit.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.component.TriptzPullToRefreshStrings
import com.talnovik.triptz.ui.theme.TriptzColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Checked against the trimmed body in sendComment; the error message there repeats 500 as literal
 * text, so both must change together.
 */
private const val TRIP_COMMENT_MAX_LENGTH = 500

/**
 * Shown only when no repository is given; the ids differ so each card gets its own test tag.
 */
private val tripCommentPreviews = listOf(
    TripCommentPreview("rain", "阿禾", "05.10 14:20", "明天下午如果下雨，先把观景台顺序往后挪。"),
    TripCommentPreview("supply", "小满", "05.10 16:05", "物资里我补了炉具和防潮垫，晚上再确认一次。"),
    TripCommentPreview("route", "林夕", "05.10 18:40", "猫鼻梁那段我收藏了一个路线，已经放到关联中心。"),
)

@Composable
fun TripCommentsScreen(
    trip: TripSummary,
    repository: TripRepository? = null,
    onBack: () -> Unit,
) {
    val draftState = remember { mutableStateOf("") }
    val isFocusedState = remember { mutableStateOf(false) }
    // Keyed on repository and trip id so that switching trips rebuilds the state from that trip's
    // cache; null means nothing is loaded yet, and displayComments then falls back.
    val commentsState = remember(repository, trip.id) {
        mutableStateOf(repository?.peekMyTripComments(trip.id)?.map { it.toTripCommentPreview() })
    }
    var comments by commentsState
    var isLoading by remember { mutableStateOf(false) }
    // Kept as a holder rather than a delegate because the bottom bar receives the holder itself
    // and must write to the same state.
    val isSubmittingState = remember { mutableStateOf(false) }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    val scope = rememberCoroutineScope()
    // Sample comments are only shown when no repository is available.
    val displayComments = comments ?: if (repository == null) tripCommentPreviews else emptyList()
    // Completed or archived trips are read-only: the send button renders disabled and sendComment
    // returns early.
    val canSend = !trip.isArchived && trip.status != TripStatus.Completed

    // Without forceRefresh, cached items are applied synchronously first so the list shows at
    // once; a fetch is launched either way. On failure the current comments stay and only the
    // error message is set; isLoading is cleared after both outcomes.
    fun refreshComments(forceRefresh: Boolean = false) {
        // With no repository there is nothing to load, and the sample or local comments stay as
        // they are.
        repository ?: return
        if (!forceRefresh) {
            repository.peekMyTripComments(trip.id)?.let { items ->
                comments = items.map { it.toTripCommentPreview() }
            }
        }
        scope.launch {
            isLoading = true
            errorMessage = null
            runCatching { repository.getMyTripComments(trip.id, forceRefresh = forceRefresh) }
                .onSuccess { comments = it.map { item -> item.toTripCommentPreview() } }
                .onFailure { errorMessage = it.toUserMessage("留言加载失败") }
            isLoading = false
        }
    }

    // Runs on first composition and again whenever repository or trip id changes, using the
    // non-forced path that tries the cache first.
    LaunchedEffect(repository, trip.id) {
        refreshComments()
    }

    // The subtitle counts displayComments, so with no repository it shows the three samples.
    TripSecondaryScaffold(
        title = "协作留言",
        subtitle = "${displayComments.size} 条",
        isRefreshing = isLoading,
        onRefresh = { refreshComments(forceRefresh = true) },
        refreshStrings = TriptzPullToRefreshStrings(
            refreshing = "正在同步留言",
        ),
        refreshTestTag = "trip-comments-refresh",
        onBack = onBack,
        modifier = Modifier.testTag("trip-comments-page-${trip.id}"),
        bottomBar = { TripCommentsScreenTripCommentsScreenClosure2(
            canSend,
            isFocusedState,
            repository,
            commentsState,
            displayComments,
            scope,
            trip,
            draftState,
            isSubmittingState,
            errorMessageState,
        )() },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A load or send error is shown above the list rather than replacing it, so earlier
            // comments stay visible.
            if (!errorMessage.isNullOrBlank()) {
                Text(
                    text = errorMessage ?: "留言加载失败",
                    color = TriptzColors.like,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
            displayComments.forEach { comment -> TripCommentCard(comment) }
        }
    }
}

/**
 * Validates the draft, then either appends a local comment (no repository) or creates the comment
 * remotely and reloads the whole list. The draft is cleared only on success, so failed text stays
 * editable.
 */
internal fun sendComment(
    canSend: Boolean,
    repository: TripRepository?,
    scope: CoroutineScope,
    isSubmittingState: MutableState<Boolean>,
    draftState: MutableState<String>,
    errorMessageState: MutableState<String?>,
    displayComments: List<TripCommentPreview>,
    commentsState: MutableState<List<TripCommentPreview>?>,
    trip: TripSummary,
) {
    var isSubmitting by isSubmittingState
    var draft by draftState
    var errorMessage by errorMessageState
    var comments by commentsState
    // Blocks a second send while one is in flight, and any send on read-only trips.
    if (isSubmitting || !canSend) return
    // Trimming runs before both checks: "  hi  " becomes "hi", and whitespace-only input returns
    // without setting any error.
    val body = draft.trim()
    if (body.isBlank()) return
    if (body.length > TRIP_COMMENT_MAX_LENGTH) {
        errorMessage = "留言内容不能超过 500 个字"
        return
    }
    // Local mode: the id comes from the current count, for example 3 samples give "local-4". Once
    // comments is non-null, displayComments uses it instead of the samples. The submitting flag is
    // set and cleared in the same call, so no spinner ever appears.
    if (repository == null) {
        isSubmitting = true
        comments = displayComments + TripCommentPreview(
            id = "local-${displayComments.size + 1}",
            author = "我",
            time = "刚刚",
            content = body,
        )
        draft = ""
        isSubmitting = false
        return
    }
    // Create and reload run in one runCatching. If the create succeeds but the reload fails, the
    // error is shown and the draft is kept, even though the comment was saved.
    scope.launch {
        isSubmitting = true
        errorMessage = null
        runCatching {
            repository.createMyTripComment(trip.id, body)
            repository.getMyTripComments(trip.id, forceRefresh = true)
        }
            .onSuccess {
                // The list is replaced by the server's reloaded version rather than adding the new
                // item locally.
                comments = it.map { item -> item.toTripCommentPreview() }
                draft = ""
            }
            .onFailure { errorMessage = it.toUserMessage("留言发送失败") }
        isSubmitting = false
    }
}

/**
 * Trims an ISO-style timestamp to minutes: "YYYY-MM-DDThh:mm:ss" becomes "YYYY-MM-DD hh:mm".
 * Shorter strings are kept whole by take.
 */
private fun TravelTripCommentItem.toTripCommentPreview(): TripCommentPreview {
    return TripCommentPreview(
        id = id,
        author = displayName,
        time = createdAt.take(16).replace('T', ' '),
        content = content,
    )
}

@Composable
private fun TripCommentCard(comment: TripCommentPreview) {
    // The card's test tag includes the comment id, which is unique per comment in the shown data.
    TripPanelCard(
        comment.author,
        Modifier.testTag("trip-comments-card-${comment.id}"),
        comment.time,
    ) {
        Text(
            text = comment.content,
            color = TriptzColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 6,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Pill-shaped input with a round send button; compact picks the smaller set of sizes. The text
 * field is disabled while submitting, and the keyboard Send action calls onSend only when canSend
 * holds. The button's clickable state follows canSend alone.
 */
@Composable
internal fun TripCommentInputCapsule(
    value: String,
    onValueChange: (String) -> Unit,
    isSubmitting: Boolean,
    canSend: Boolean,
    onSend: () -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    val height = if (compact) 48.dp else 56.dp
    // Each radius is half its height (24 of 48, 28 of 56), which gives fully rounded ends.
    val cornerRadius = if (compact) 24.dp else 28.dp
    val textStartPadding = if (compact) 12.dp else 14.dp
    val sendButtonSize = if (compact) 38.dp else 42.dp
    val horizontalGap = 8.dp

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(cornerRadius))
            .background(TriptzColors.backgroundPrimary.copy(alpha = 0.54f))
            .padding(start = textStartPadding, end = horizontalGap)
            .testTag("trip-comments-input-capsule"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(horizontalGap),
    ) {
        // weight(1f) gives the field all the width left after the send button and the gaps.
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .onFocusChanged { onFocusChanged(it.isFocused) }
                .testTag("trip-comments-input"),
            enabled = !isSubmitting,
            textStyle = if (compact) {
                MaterialTheme.typography.bodySmall
            } else {
                MaterialTheme.typography.bodyMedium
            }.copy(color = TriptzColors.textPrimary),
            placeholder = {
                Text(
                    text = if (isSubmitting) "正在发送..." else "写点协作备注...",
                    color = TriptzColors.textTertiary,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { if (canSend) onSend() }),
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        Row(
            modifier = Modifier
                .size(sendButtonSize)
                .clip(RoundedCornerShape(sendButtonSize / 2))
                .background(if (canSend) TriptzColors.brandGreen else TriptzColors.backgroundTertiary)
                .border(
                    width = 1.dp,
                    color = if (canSend) Color.Transparent else TriptzColors.borderLight,
                    shape = RoundedCornerShape(sendButtonSize / 2),
                )
                .clickable(enabled = canSend, onClick = onSend)
                .testTag("trip-comments-send"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // The spinner takes the icon's place while submitting, so the button shows progress.
            if (isSubmitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(if (compact) 14.dp else 16.dp),
                    color = TriptzColors.textTertiary,
                    strokeWidth = 2.dp,
                )
            } else {
                TriptzBrandIcon(
                    icon = TriptzBrandIcons.Send,
                    contentDescription = null,
                    modifier = Modifier.size(if (compact) 16.dp else 18.dp),
                    tint = if (canSend) Color.White else TriptzColors.textTertiary,
                )
            }
        }
        // As a third child it makes spacedBy add one more 8dp gap, leaving the button 16dp from
        // the end edge together with the end padding.
        Spacer(modifier = Modifier.size(0.dp))
    }
}
