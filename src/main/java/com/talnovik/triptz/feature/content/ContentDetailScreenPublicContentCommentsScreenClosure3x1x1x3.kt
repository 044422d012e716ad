/*
 * Draws the scrollable body of a public content's comment list as an object that can stand in for
 * a box content lambda, reading every piece of state from MutableState holders passed in by the
 * caller. A spinner appears while isLoading is true and an error line appears when errorMessage
 * holds text. Below them comes either an empty placeholder, or one CommentListRow per comment
 * followed by a load-more box. A report tap on a row sets reportedCommentId for logged-in users or
 * calls onLoginRequired otherwise. The load-more box hands the paging state, content and page size
 * to loadMoreComments.
 */
package com.talnovik.triptz.feature.content

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

import kotlinx.coroutines.CoroutineScope

internal class ContentDetailScreenPublicContentCommentsScreenClosure3x1x1x3(
    private val scrollState: ScrollState,
    private val homeRepository: HomeRepository,
    private val isLoading: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val currentPage: MutableState<Int>,
    private val content: PublicContentPreview,
    private val comments: MutableState<List<ContentCommentPreview>>,
    private val feedbackMessage: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
    private val isLoggedIn: Boolean,
    private val reportedCommentId: MutableState<String?>,
    private val onLoginRequired: () -> Unit,
    private val commentsPageSize: Int,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        // The column scrolls with the caller's scrollState, so scroll position lives outside this
        // object and survives recomposition of this body. Children are spaced 14dp apart.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The spinner sits above the rest of the column rather than replacing it, so the error
            // text and the list branch below still render while loading.
            if (isLoading.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.dp,
                    )
                }
            }

            // The error line is shown whenever errorMessage is non-null, regardless of isLoading
            // or how many comments are present.
            errorMessage.value?.let { msg ->
                Text(
                    text = msg,
                    modifier = Modifier.testTag("public-content-comments-error"),
                    color = TriptzColors.like,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The placeholder needs both conditions. With isLoading true and an empty list, the
            // else branch runs instead: it draws zero rows beneath the spinner, plus the load-more
            // box if hasMore is true.
            if (!isLoading.value && comments.value.isEmpty()) {
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 40.dp)
                            .testTag("public-content-comments-empty"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    TriptzBrandIcon(
                        TriptzBrandIcons.Comment,
                        null,
                        Modifier.size(36.dp),
                        TriptzColors.textTertiary,
                    )
                    Text(
                        text = "暂无评论，来抢占沙发吧~",
                        color = TriptzColors.textTertiary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                comments.value.forEach { comment ->
                    CommentListRow(comment, {
                        // Only a logged-in user records the tapped comment's id in
                        // reportedCommentId. Otherwise onLoginRequired runs and reportedCommentId
                        // is left unchanged.
                        if (isLoggedIn) {
                            reportedCommentId.value = comment.id
                        } else {
                            onLoginRequired()
                        }
                    })
                }

                // The load-more box appears only in the list branch and only while hasMore is
                // true.
                if (hasMore.value) {
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .clickable(enabled = !isLoadingMore.value) {
                                    // Clicks are disabled while isLoadingMore is true, so taps
                                    // made during that time start no further call. The same state
                                    // holders the body reads are passed along with content and
                                    // commentsPageSize.
                                    loadMoreComments(
                                        homeRepository,
                                        scope,
                                        isLoading,
                                        isLoadingMore,
                                        hasMore,
                                        currentPage,
                                        content,
                                        commentsPageSize,
                                        comments,
                                        feedbackMessage,
                                    )
                                }.padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // While isLoadingMore is true, a smaller 20dp spinner replaces the label
                        // inside the same clipped box.
                        if (isLoadingMore.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text(
                                text = "加载更多评论",
                                modifier = Modifier.testTag("public-content-comments-load-more"),
                                color = TriptzColors.textSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}
