/*
 * Holds the like and favorite state of one content item as Compose state, and toggles each one
 * through the repository in a coroutine on the given scope. Both toggles pass the same guards in
 * the same order: public interactions must be allowed, the repository must be present, the user
 * must be logged in (otherwise onLoginRequired runs), and the content id must pass isLikelyGuid
 * (otherwise a feedback message is sent). A separate busy flag for each action drops taps while
 * its request is running. State and counts change only after a call succeeds, and failures go to
 * onFeedback as a user message.
 */
package com.talnovik.triptz.feature.content

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.ranges.coerceAtLeast

internal class ContentInteractionController(
    private val contentId: String,
    initialLiked: Boolean,
    initialFavorited: Boolean,
    initialLikeCount: Long,
    initialFavoriteCount: Long,
    initialCountsLoaded: Boolean,
    private val allowsPublicInteractions: Boolean,
    private val contentRepository: ContentRepository?,
    private val isLoggedIn: Boolean,
    private val onLoginRequired: () -> Unit,
    private val onFeedback: (String) -> Unit,
    private val scope: CoroutineScope,
) {
    var isLiked by mutableStateOf(initialLiked)
        private set
    var isFavorited by mutableStateOf(initialFavorited)
        private set

    private var likeCount by mutableStateOf(initialLikeCount)
    private var favoriteCount by mutableStateOf(initialFavoriteCount)
    private var countsLoaded by mutableStateOf(initialCountsLoaded)
    private var likeBusy by mutableStateOf(false)
    private var favoriteBusy by mutableStateOf(false)

    /**
     * Blank until counts are loaded or already positive, so an unloaded zero is not shown; any
     * successful toggle sets countsLoaded.
     */
    val likeCountText: String
        get() = if (countsLoaded || likeCount > 0L) formatContentCount(likeCount) else ""

    val favoriteCountText: String
        get() = if (countsLoaded || favoriteCount > 0L) formatContentCount(favoriteCount) else ""

    fun toggleLike() {
        if (!allowsPublicInteractions) return
        contentRepository ?: return
        if (!isLoggedIn) {
            onLoginRequired()
            return
        }
        val id = contentId.takeIf(::isLikelyGuid) ?: run {
            onFeedback("当前内容暂不支持点赞")
            return
        }
        // Ignores repeat taps until the running request ends, and favorite uses its own flag, so
        // both actions can run at once.
        if (likeBusy) return
        likeBusy = true
        // The target comes from the state at tap time, and isLiked flips only on success, so a
        // failed call leaves it unchanged.
        val target = !isLiked
        scope.launch {
            runCatching {
                if (target) {
                    contentRepository.setMyLikeCmsContent(id)
                } else {
                    contentRepository.deleteMyLikeCmsContent(id)
                }
            }.onSuccess {
                isLiked = target
                countsLoaded = true
                // Adjusts the count locally without reloading it, and an unlike at zero stays at
                // zero (0 - 1 is coerced to 0).
                likeCount = if (target) likeCount + 1 else (likeCount - 1).coerceAtLeast(0L)
            }.onFailure { error ->
                onFeedback(error.toUserMessage("操作失败，请稍后再试") ?: "操作失败，请稍后再试")
            }
            // Reached after both success and failure, because runCatching keeps a thrown error
            // from skipping this line.
            likeBusy = false
        }
    }

    fun toggleFavorite() {
        if (!allowsPublicInteractions) return
        contentRepository ?: return
        if (!isLoggedIn) {
            onLoginRequired()
            return
        }
        val id = contentId.takeIf(::isLikelyGuid) ?: run {
            onFeedback("当前内容暂不支持收藏")
            return
        }
        if (favoriteBusy) return
        favoriteBusy = true
        val target = !isFavorited
        scope.launch {
            runCatching {
                if (target) {
                    contentRepository.setMyFavoriteCmsContent(id)
                } else {
                    contentRepository.deleteMyFavoriteCmsContent(id)
                }
            }.onSuccess {
                isFavorited = target
                countsLoaded = true
                favoriteCount = if (target) favoriteCount + 1 else (favoriteCount - 1).coerceAtLeast(0L)
            }.onFailure { error ->
                onFeedback(error.toUserMessage("操作失败，请稍后再试") ?: "操作失败，请稍后再试")
            }
            favoriteBusy = false
        }
    }
}
