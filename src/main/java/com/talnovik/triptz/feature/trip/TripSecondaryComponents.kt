/*
 * Provides the visual building blocks shared by the trip sub-screens: a page frame with a header,
 * a scrolling body, optional pull-to-refresh, a floating action and a bottom bar, plus panel
 * cards, a primary button, a confirm dialog, tiles, notices, a banner and tag chips. The smaller
 * pieces fit the frame's content slot, whose children are stacked with 12dp gaps. Apart from the
 * remembered scroll position, none of them keeps state; loading and in-flight flags come in as
 * parameters and only switch colours, spinners and enabled flags. Blank optional strings are
 * treated like null and render nothing.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.component.TriptzPullToRefreshContainer
import com.talnovik.triptz.ui.component.TriptzPullToRefreshStrings
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Page frame shared by the trip sub-screens: a back/title header, a scrolling column of panels,
 * an optional pull-to-refresh, and a bottom bar or floating action pinned below the content.
 */
@Composable
fun TripSecondaryScaffold(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    isRefreshing: Boolean = false,
    onRefresh: (() -> Unit)? = null,
    refreshStrings: TriptzPullToRefreshStrings = TriptzPullToRefreshStrings(),
    refreshTestTag: String = "trip-secondary-refresh",
    bottomBar: (@Composable () -> Unit)? = null,
    fabContent: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Three regions are stacked: the header, a weighted body and an optional bottom bar. Because
    // only the body has weight, the header and bottom bar keep their natural height and the body
    // gets whatever height is left.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TriptzColors.backgroundSecondary),
    ) {
        // The background comes before the status-bar inset padding, so the tint also covers the
        // area behind the system bar while the title is pushed below it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(TriptzColors.backgroundPrimary)
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without onBack no button is drawn. A 12dp spacer keeps the title off the left edge
            // instead.
            if (onBack != null) {
                IconButton(onClick = onBack, modifier = Modifier.testTag("trip-secondary-back")) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = TriptzColors.textPrimary)
                }
            } else {
                Spacer(Modifier.size(12.dp))
            }
            // The weight gives the title column the remaining width, so a long title is cut to one
            // line with an ellipsis and does not push the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = TriptzColors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.testTag("trip-secondary-title"),
                )
                // A null, empty or whitespace-only subtitle renders nothing, so the header shrinks
                // to the title's height.
                subtitle?.takeIf { it.isNotBlank() }?.let {
                    Text(text = it, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textTertiary)
                }
            }
        }
        // The Box takes the height between the header and the bottom bar, and it lets the floating
        // action be drawn over the scrolling content.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The body is defined once as a lambda, so the same column can be emitted inside the
            // refresh container or on its own. verticalScroll comes before the padding, so the
            // padding scrolls with the content.
            val body: @Composable () -> Unit = {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    content = content,
                )
            }
            // Pull-to-refresh is wired only when onRefresh is given. For example, isRefreshing =
            // true with onRefresh = null shows no indicator at all.
            if (onRefresh != null) {
                TriptzPullToRefreshContainer(
                    refreshing = isRefreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize(),
                    strings = refreshStrings,
                    testTag = refreshTestTag,
                ) { body() }
            } else {
                body()
            }
            // The floating action is emitted after the body in the same Box, so it is drawn on
            // top, 16dp in from the bottom-right corner of the body area.
            fabContent?.let {
                Box(modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)) { it() }
            }
        }
        // The bottom bar sits outside the weighted Box, so it stays below the scrolling area
        // instead of covering it. navigationBarsPadding lifts its content above the system
        // navigation bar, while its background still fills that strip.
        bottomBar?.let {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(TriptzColors.backgroundPrimary)
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) { it() }
        }
    }
}

/**
 * White rounded panel with a title, an optional subtitle and helper line, then its content.
 */
@Composable
fun TripPanelCard(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    helper: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier is applied first. clip comes before background so the fill has rounded
    // corners, and the 16dp padding comes last so it only insets the contents.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(TriptzColors.backgroundPrimary)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header lines use a tight 2dp gap, compared with the 10dp gap the outer column puts
        // between the header group and each content child.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = TriptzColors.textPrimary)
            subtitle?.takeIf { it.isNotBlank() }?.let {
                Text(text = it, style = MaterialTheme.typography.labelMedium, color = TriptzColors.textSecondary)
            }
            helper?.takeIf { it.isNotBlank() }?.let {
                Text(text = it, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textTertiary)
            }
        }
        // content runs in the outer column's scope, so each child it emits is separated by 10dp.
        content()
    }
}

/**
 * Full-width primary action; while loading it shows a spinner and ignores taps.
 */
@Composable
fun TripFloatingCTA(
    text: String,
    testTag: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    // loading overrides enabled. For example, enabled = true with loading = true gives active =
    // false, so the button shows the light green colour and taps are ignored.
    val active = enabled && !loading
    // clickable comes after clip, so the touch ripple follows the rounded corners. The fixed 52dp
    // height keeps the button the same size when the spinner appears.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (active) TriptzColors.brandGreen else TriptzColors.brandGreenLight)
            .clickable(enabled = active, onClick = onClick)
            .testTag(testTag),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is added before the label rather than replacing it, so the text stays
        // visible while loading.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            Spacer(Modifier.size(8.dp))
        }
        Text(text = text, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Confirmation dialog; while the action is in flight both buttons are disabled.
 */
@Composable
fun TripConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    testTag: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    detail: String? = null,
    dismissLabel: String = "取消",
    destructive: Boolean = false,
    inFlight: Boolean = false,
) {
    // Dismissing by tapping outside or pressing back is also ignored while inFlight, not only the
    // buttons, so the dialog cannot close in the middle of the action.
    AlertDialog(
        onDismissRequest = { if (!inFlight) onDismiss() },
        modifier = Modifier.testTag(testTag),
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(message, color = TriptzColors.textSecondary)
                detail?.takeIf { it.isNotBlank() }?.let { Text(it, color = TriptzColors.textTertiary, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !inFlight, modifier = Modifier.testTag("$testTag-confirm")) {
                // destructive only changes the confirm label's colour to the danger colour. The
                // button's behaviour stays the same.
                Text(confirmLabel, color = if (destructive) TriptzColors.danger else TriptzColors.brandGreenDark, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !inFlight, modifier = Modifier.testTag("$testTag-dismiss")) {
                Text(dismissLabel, color = TriptzColors.textSecondary)
            }
        },
    )
}

/**
 * Small figure tile: a label, a large value and an optional caption.
 */
@Composable
fun TripMetricTile(
    label: String,
    value: String,
    caption: String? = null,
    modifier: Modifier = Modifier,
) {
    // No width is set here, so the caller's modifier decides how wide the tile is, for example a
    // weight inside a row.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(TriptzColors.backgroundPrimary)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = TriptzColors.textSecondary)
        Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = TriptzColors.textPrimary)
        caption?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textTertiary)
        }
    }
}

/**
 * Quiet notice shown inside a panel when it has nothing to list.
 */
@Composable
fun TripEmptyInlineNotice(
    title: String,
    description: String,
    subtitle: String? = null,
) {
    // The notice takes no modifier and always fills the width. Its secondary background stands out
    // against the white panel card it sits in.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(TriptzColors.backgroundSecondary)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, color = TriptzColors.textPrimary)
        // The optional subtitle goes between the title and the description. A blank subtitle is
        // skipped, so the description follows the title directly.
        subtitle?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textTertiary) }
        Text(description, style = MaterialTheme.typography.bodySmall, color = TriptzColors.textSecondary)
    }
}

/**
 * Tinted one-line status banner with a title and a description.
 */
@Composable
fun TripInlineStatusBanner(
    title: String,
    description: String,
    modifier: Modifier = Modifier,
) {
    // The children are vertically centred, so the small dot lines up with the text baseline area
    // even when the two texts use different styles.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(TriptzColors.brandGreenTint)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 6dp green dot is purely decorative and has no content description.
        Box(Modifier.size(6.dp).clip(CircleShape).background(TriptzColors.brandGreen))
        Text(title, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold, color = TriptzColors.brandGreenDark)
        Text(description, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textSecondary)
    }
}

/**
 * Wrapping row of tag chips; draws nothing for an empty list.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TripTagGroup(tags: List<String>) {
    // Returning early emits no FlowRow at all, so an empty list takes no space in the parent
    // layout.
    if (tags.isEmpty()) return
    // The 6dp spacing applies both between chips and between wrapped lines, so chips that do not
    // fit move onto a new line.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A # is added in front of each tag, so tags are expected without one. For example,
        // "hiking" shows as "#hiking". The 999dp corner radius is larger than any chip's height,
        // which gives fully round pill ends.
        tags.forEach { tag ->
            Text(
                text = "#$tag",
                style = MaterialTheme.typography.labelSmall,
                color = TriptzColors.brandGreenDark,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(TriptzColors.brandGreenTint)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
    }
}
