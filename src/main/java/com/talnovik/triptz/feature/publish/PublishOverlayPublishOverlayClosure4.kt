/*
 * Renders the publish overlay as a composable function object that receives an
 * AnimatedVisibilityScope. The outer box dims the whole screen and calls onDismiss on tap. Inside
 * it, a padded box anchors an AnimatedVisibility, driven by visible, to the bottom edge. Its
 * content is built by PublishOverlayPublishOverlayClosure4x1x1x3 from the three create callbacks.
 * A centred message pill is drawn last, so it sits on top.
 */
package com.talnovik.triptz.feature.publish

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.theme.TriptzColors

// Dimmed full-screen backdrop with the animated action sheet at the bottom and an optional message pill.
internal class PublishOverlayPublishOverlayClosure4(
    private val onDismiss: () -> Unit,
    private val message: String?,
    private val visible: Boolean,
    private val onCreateContent: () -> Unit,
    private val onCreateRoute: () -> Unit,
    private val onCreateTrip: () -> Unit,
) : @Composable (AnimatedVisibilityScope) -> Unit {

    /**
     * All inputs are constructor vals, so showing a different visibility or message needs a new
     * instance built with the new values.
     */
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // The tap handler covers this whole dimmed layer, and the test tag lets UI tests find the
        // overlay.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.40f))
                .clickable(onClick = onDismiss)
                .testTag("publish-overlay"),
        ) {
            // navigationBarsPadding keeps the sheet above the system navigation bar before the
            // 40dp side and 32dp vertical insets are added.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
                    .padding(horizontal = 40.dp, vertical = 32.dp),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // The slide lambda returns the full height, so the sheet moves from or to just
                // below its own bottom edge; each fade is shorter than its slide (140 vs 220 ms,
                // 120 vs 180 ms).
                AnimatedVisibility(
                    visible = visible,
                    enter = slideInVertically(animationSpec = tween(220)) { it } +
                        fadeIn(animationSpec = tween(140)),
                    exit = slideOutVertically(animationSpec = tween(180)) { it } +
                        fadeOut(animationSpec = tween(120)),
                    // Invoked inside a lambda: the closure class has no Function bridge at run time.
                    content = { PublishOverlayPublishOverlayClosure4x1x1x3(onCreateContent, onCreateRoute, onCreateTrip)(this) },
                )
            }
            // Null, empty and whitespace-only messages such as "  " all skip the pill, and the
            // smart cast lets Text take message as non-null.
            if (!message.isNullOrBlank()) {
                // The 999dp corner radius is larger than half the pill's height, so both ends come
                // out fully rounded.
                Text(
                    text = message,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White)
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                        .testTag("publish-message"),
                    color = TriptzColors.like,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
