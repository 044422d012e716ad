/*
 * Packs the sixteen arguments of submitComment into one object, so a caller can pass the call
 * around as a no-argument Unit function and run it later. The flag, callbacks, repositories,
 * scope, content and page size are fixed when the object is built. The MutableState holders are
 * kept as references, so submitComment reads and writes the same holders the creator passed in.
 */
package com.talnovik.triptz.feature.content

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.feature.home.HomeRepository
import kotlinx.coroutines.CoroutineScope

// Bound reference to the comments screen's submitComment, capturing the screen state it needs.
internal class ContentDetailScreenPublicContentCommentsScreenClosure3x1x1x4x3x1(
    private val isLoggedIn: Boolean,
    private val onLoginRequired: () -> Unit,
    private val contentRepository: ContentRepository,
    private val scope: CoroutineScope,
    private val draftState: MutableState<String>,
    private val isSubmittingState: MutableState<Boolean>,
    private val feedbackMessageState: MutableState<String?>,
    private val onCommentSubmitted: () -> Unit,
    private val errorMessageState: MutableState<String?>,
    private val content: PublicContentPreview,
    private val homeRepository: HomeRepository,
    private val isLoadingState: MutableState<Boolean>,
    private val commentsPageSize: Int,
    private val commentsState: MutableState<List<ContentCommentPreview>>,
    private val currentPageState: MutableState<Int>,
    private val hasMoreState: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * Each invocation makes a fresh submitComment call with the captured values and keeps nothing
     * between calls, so invoking twice calls it twice.
     */
    override fun invoke() {
        // Named arguments keep each value matched to its parameter even if submitComment orders
        // its parameters differently from this constructor.
        submitComment(
            isLoggedIn = isLoggedIn,
            onLoginRequired = onLoginRequired,
            contentRepository = contentRepository,
            scope = scope,
            draftState = draftState,
            isSubmittingState = isSubmittingState,
            feedbackMessageState = feedbackMessageState,
            onCommentSubmitted = onCommentSubmitted,
            errorMessageState = errorMessageState,
            content = content,
            homeRepository = homeRepository,
            isLoadingState = isLoadingState,
            commentsPageSize = commentsPageSize,
            commentsState = commentsState,
            currentPageState = currentPageState,
            hasMoreState = hasMoreState,
        )
    }
}
