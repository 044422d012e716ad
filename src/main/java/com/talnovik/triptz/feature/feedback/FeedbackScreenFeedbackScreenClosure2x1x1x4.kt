/*
 * Draws the animated message area's content from the message and submitted states that it shares
 * with the feedback form.
 */
package com.talnovik.triptz.feature.feedback

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Content of the animated message area: a success banner after a submit, otherwise an error one.
 */
internal class FeedbackScreenFeedbackScreenClosure2x1x1x4(
    private val message: MutableState<String?>,
    private val submitted: MutableState<Boolean>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Read the current text; while fading out after being cleared there is nothing to draw.
        val text = message.value ?: return
        // The same text shows as a success banner when submitted is true and as an error banner
        // otherwise.
        FeedbackMessageBanner(text = text, success = submitted.value)
    }
}
