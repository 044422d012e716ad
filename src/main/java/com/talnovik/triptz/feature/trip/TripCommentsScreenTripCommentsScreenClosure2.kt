/*
 * Renders the bottom strip of the trip comments screen as a composable lambda. When commenting is
 * allowed it shows an input capsule bound to the caller's mutable states for draft text, focus,
 * submitting flag and error. Otherwise it shows a one-line read-only notice. Sending passes those
 * states, the repository, the scope and the trip to sendComment. Because the states belong to the
 * caller, writes made here also recompose the caller's UI.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor captures the screen's values and state holders, and invoke reads them again on
 * every recomposition.
 */
internal class TripCommentsScreenTripCommentsScreenClosure2(
    private val canSubmitComment: Boolean,
    private val isComposerFocused: MutableState<Boolean>,
    private val tripRepository: TripRepository?,
    private val comments: MutableState<List<TripCommentPreview>?>,
    private val commentsForDisplay: List<TripCommentPreview>,
    private val scope: CoroutineScope,
    private val trip: TripSummary,
    private val draft: MutableState<String>,
    private val isSubmitting: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // This flag is read once per composition, so switching it swaps between the composer and
        // the read-only notice.
        if (canSubmitComment) {
            Column(
                modifier =
                    Modifier
                        .navigationBarsPadding()
                        .imePadding()
                        .padding(bottom = if (isComposerFocused.value) 0.dp else 4.dp),
            ) {
                TripCommentInputCapsule(
                    value = draft.value,
                    isSubmitting = isSubmitting.value,
                    canSend = draft.value.isNotBlank() && !isSubmitting.value,
                    onValueChange = remember { { value: String -> draft.value = value.take(500) } },
                    onSend = remember(canSubmitComment, tripRepository, comments, commentsForDisplay, scope, trip) {
                        {
                            sendComment(
                                canSubmitComment,
                                tripRepository,
                                scope,
                                isSubmitting,
                                draft,
                                errorMessage,
                                commentsForDisplay,
                                comments,
                                trip,
                            )
                        }
                    },
                    onFocusChanged = remember { { focused: Boolean -> isComposerFocused.value = focused } },
                    compact = isComposerFocused.value,
                )
            }
        } else {
            // Shown when comments cannot be submitted. The test tag lets UI tests find this fixed
            // notice.
            Text(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(28.dp))
                        .background(TriptzColors.backgroundPrimary)
                        .padding(vertical = 14.dp)
                        .testTag("trip-comments-readonly"),
                text = "当前仅支持查看留言",
                color = TriptzColors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}
