/*
 * Content for an animated-visibility slot that draws one pill-shaped menu row holding a single
 * text label. Tapping the row collapses the expanded state and then calls onOpenComments. The
 * label wording depends on isReadOnly, and test tags mark both the row and its label.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * bannerHeight fixes the row's height, and expanded is only ever set to false here.
 */
internal class TripWorkbenchScreenTripWorkbenchCollaborationFabClosure1x4x1(
    private val bannerHeight: Dp,
    private val onOpenComments: () -> Unit,
    private val expanded: MutableState<Boolean>,
    private val isReadOnly: Boolean,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // The 999.dp right corners get clamped to half the row height, so the right end is fully
        // rounded. The same shape feeds clip and border, so the outline follows the clipped edge.
        val shape = RoundedCornerShape(22.dp, 999.dp, 999.dp, 22.dp)
        // clip comes before background and clickable, so the fill and the tap ripple stay inside
        // the shape. padding comes after clickable, so the padded area also takes taps.
        Row(
            modifier = Modifier
                .wrapContentWidth()
                .clip(shape)
                .background(Color.White.copy(alpha = 0.96f))
                .border(1.dp, TriptzColors.BorderLight.copy(alpha = 0.72f), shape)
                .height(bannerHeight)
                .clickable {
                    // The menu is collapsed before the callback runs, so it is already marked
                    // closed whatever onOpenComments opens next.
                    expanded.value = false
                    onOpenComments()
                }
                .padding(start = 10.dp, end = 10.dp)
                .testTag("trip-workbench-comment-fab-menu"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            Text(
                text = if (isReadOnly) "查看留言区" else "留言区",
                modifier = Modifier.testTag("trip-workbench-comment-fab-menu-comments"),
                style = MaterialTheme.typography.labelMedium,
                color = TriptzColors.TextPrimary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}
