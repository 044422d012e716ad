/*
 * Shows a message's image attachments as either one large thumbnail or a two-column grid of up to
 * four square tiles, and opens a full-screen preview when a tile is tapped. The grid keeps the
 * tapped index in state; while it is non-null the preview dialog is composed, and dismissing sets
 * it back to null. Each thumbnail loads its image through Coil with disk caching off and tracks
 * its own load failure. The dialog keeps its own page index, zoom, pan and reload counter, and
 * each retry or refresh bumps the counter, which changes the request's memory-cache key and forces
 * a new load.
 */
package com.talnovik.triptz.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.talnovik.triptz.feature.im.ImMessageAttachment
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Largest number of tiles the grid draws; the last visible tile carries a "+N" badge for the
 * attachments left out.
 */
private const val VisibleMediaCount = 4

@Composable
fun MessageMediaGrid(
    attachments: List<ImMessageAttachment>,
    messageKey: String,
    onRefresh: () -> Unit,
) {
    // Keyed by messageKey, so a different message composed in the same slot starts with no preview
    // open.
    var previewIndex by remember(messageKey) { mutableStateOf<Int?>(null) }
    // take returns the whole list when it is shorter than four, so two or three attachments give
    // two or three tiles.
    val firstRow = attachments.take(VisibleMediaCount)

    // Exactly one attachment gets the larger ratio-aware thumbnail; an empty list falls into the
    // grid branch and draws an empty column with no tiles.
    if (attachments.size == 1) {
        val attachment = attachments.first()
        MessageMediaThumbnail(
            attachment = attachment,
            messageKey = messageKey,
            index = 0,
            isSingle = true,
            moreCount = 0,
            onClick = { previewIndex = 0 },
        )
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // chunked(2) splits the tiles into rows of two; three attachments give rows [0, 1] and
            // [2], so the last row can hold a single tile.
            firstRow.chunked(2).forEachIndexed { rowIndex, items ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // index recovers the tile's position in attachments, for example row 1, column
                    // 0 gives 2, and it is passed to the preview as the page to open.
                    items.forEachIndexed { columnIndex, attachment ->
                        val index = rowIndex * 2 + columnIndex
                        MessageMediaThumbnail(
                            attachment = attachment,
                            messageKey = messageKey,
                            index = index,
                            isSingle = false,
                            moreCount = if (index == VisibleMediaCount - 1) {
                                // Number of hidden attachments, shown only on the fourth tile:
                                // seven attachments give 3 and a "+3" badge, exactly four give 0
                                // and no badge.
                                attachments.size - VisibleMediaCount
                            } else {
                                0
                            },
                            onClick = { previewIndex = index },
                        )
                    }
                }
            }
        }
    }

    // The dialog gets the full list, so images past the fourth are reached by paging inside the
    // preview.
    previewIndex?.let { index ->
        MessageAttachmentPreviewDialog(
            attachments = attachments,
            index = index,
            messageKey = messageKey,
            onDismiss = { previewIndex = null },
            onRefresh = onRefresh,
        )
    }
}

/**
 * Draws one rounded, clickable tile and overlays either a failure notice or the hidden-count badge
 * on top of the image.
 */
@Composable
private fun MessageMediaThumbnail(
    attachment: ImMessageAttachment,
    messageKey: String,
    index: Int,
    isSingle: Boolean,
    moreCount: Int,
    onClick: () -> Unit,
) {
    // Reset whenever the URL changes, so an error for an old image does not carry over.
    var loadFailed by remember(attachment.accessUrl) { mutableStateOf(false) }
    // Starting ratio comes from the attachment's metadata, clamped to 0.8–1.8: 4000×3000 gives
    // 1.33 and 1000×3000 gives 0.33, raised to 0.8. Missing width or height, or a height of zero,
    // falls back to 4:3. onSuccess may later replace it with the decoded image's own ratio.
    var ratio by remember(attachment.accessUrl, attachment.width, attachment.height) {
        mutableFloatStateOf(
            if (attachment.width != null && attachment.height != null && attachment.height > 0) {
                (attachment.width.toFloat() / attachment.height).coerceIn(0.8f, 1.8f)
            } else {
                4f / 3f
            },
        )
    }
    val context = LocalContext.current
    // Remembered per URL so recompositions reuse one request; the disk cache is disabled, while
    // the memory cache stays at Coil's default policy.
    val imageRequest = remember(attachment.accessUrl) {
        ImageRequest.Builder(context)
            .data(attachment.accessUrl)
            .diskCachePolicy(CachePolicy.DISABLED)
            .build()
    }
    // The single thumbnail is 240dp wide and its height is 240 divided by the ratio, so 1.8 gives
    // about 133dp and 0.8 gives 300dp.
    val imageModifier = if (isSingle) {
        Modifier
            .widthIn(max = 240.dp)
            .width(240.dp)
            .height((240f / ratio.coerceIn(0.8f, 1.8f)).dp)
    } else {
        // Grid tiles are fixed 108dp squares, so the ratio has no effect on their size.
        Modifier.size(108.dp)
    }

    // Clipping comes before background and clickable, so both the fill and the touch ripple follow
    // the rounded corners.
    Box(
        modifier = imageModifier
            .clip(RoundedCornerShape(16.dp))
            .background(TriptzColors.backgroundTertiary)
            .clickable(onClick = onClick)
            .testTag("message-image-$messageKey-$index"),
        contentAlignment = Alignment.Center,
    ) {
        // onLoading clears the failure flag so a new attempt removes the error overlay. onSuccess
        // only replaces the ratio when the painter's size has finite dimensions and a positive
        // height; otherwise the metadata ratio stays.
        AsyncImage(
            model = imageRequest,
            contentDescription = "查看聊天图片 ${index + 1}",
            modifier = Modifier.fillMaxSize(),
            onLoading = {
                loadFailed = false
            },
            onSuccess = { state ->
                loadFailed = false
                state.painter.intrinsicSize
                    .takeIf { size -> size.width.isFinite() && size.height.isFinite() && size.height > 0f }
                    ?.let { size -> ratio = (size.width / size.height).coerceIn(0.8f, 1.8f) }
            },
            onError = {
                loadFailed = true
            },
            contentScale = ContentScale.Crop,
        )
        // The failure branch comes first, so a failed fourth tile shows the error instead of the
        // count.
        when {
            // The thumbnail has no retry control of its own; a tap still opens the preview, which
            // offers retry and refresh buttons.
            loadFailed -> Column(
                modifier = Modifier
                    .background(TriptzColors.backgroundTertiary)
                    .padding(10.dp)
                    .testTag("message-image-error-$messageKey-$index"),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                TriptzBrandIcon(
                    TriptzBrandIcons.Photo,
                    null,
                    tint = TriptzColors.textTertiary,
                )
                Text(
                    text = "图片加载失败",
                    color = TriptzColors.textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = "点开后重试",
                    color = TriptzColors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // A dark translucent scrim over the image keeps the white count readable.
            moreCount > 0 -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.48f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "+$moreCount",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

/**
 * Full-screen viewer that pages through all attachments, with pinch zoom, pan and manual reload.
 */
@Composable
private fun MessageAttachmentPreviewDialog(
    attachments: List<ImMessageAttachment>,
    index: Int,
    messageKey: String,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Coerced into the list's range; this needs a non-empty list, which holds because the dialog
    // only opens from a tapped tile.
    var currentIndex by remember(messageKey) { mutableIntStateOf(index.coerceIn(0, attachments.lastIndex)) }
    // Zoom, pan, reload counter and failure flag are keyed by currentIndex, so moving to another
    // page starts each of them fresh.
    var scale by remember(currentIndex) { mutableFloatStateOf(1f) }
    var offset by remember(currentIndex) { mutableStateOf(Offset.Zero) }
    var reloadAttempt by remember(currentIndex) { mutableIntStateOf(0) }
    var loadFailed by remember(currentIndex) { mutableStateOf(false) }
    val context = LocalContext.current
    val attachment = attachments[currentIndex]
    // Zoom is clamped to 1–4 and pan only builds up while zoomed in: at scale 2 a zoomChange of
    // 0.4 gives 0.8, which is raised to 1 and snaps the offset back to zero.
    val transformableState = rememberTransformableState { zoomChange, panChange, _ ->
        scale = (scale * zoomChange).coerceIn(1f, 4f)
        offset = if (scale <= 1f) Offset.Zero else offset + panChange
    }
    // A new request is built when the URL or reloadAttempt changes; the attempt number is part of
    // the memory-cache key, so attempt 1 cannot be served the bitmap cached under attempt 0.
    val imageRequest = remember(attachment.accessUrl, reloadAttempt) {
        ImageRequest.Builder(context)
            .data(attachment.accessUrl)
            .memoryCacheKey("preview:${attachment.accessUrl}:$reloadAttempt")
            .diskCachePolicy(CachePolicy.DISABLED)
            .build()
    }

    // Platform default width is turned off and decorFitsSystemWindows is false, so the black
    // surface can fill the whole window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .testTag("message-image-preview"),
            color = Color.Black,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .transformable(transformableState)
                    .pointerInput(currentIndex) {
                        detectTapGestures(onTap = { onDismiss() })
                    },
                contentAlignment = Alignment.Center,
            ) {
                AsyncImage(
                    model = imageRequest,
                    contentDescription = "聊天大图 ${currentIndex + 1}",
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                            translationX = offset.x
                            translationY = offset.y
                        },
                    onLoading = {
                        loadFailed = false
                    },
                    onSuccess = {
                        loadFailed = false
                    },
                    onError = {
                        loadFailed = true
                    },
                    contentScale = ContentScale.Fit,
                )
                // Error overlay with a retry button and a close button, drawn over the failed
                // image.
                if (loadFailed) {
                    Column(
                        modifier = Modifier.testTag("message-image-preview-error"),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        TriptzBrandIcon(
                            TriptzBrandIcons.Photo,
                            null,
                            modifier = Modifier.size(28.dp),
                            tint = Color.White,
                        )
                        Text("图片加载失败", color = Color.White)
                        // Retry bumps the attempt counter to force a fresh request and also calls
                        // onRefresh.
                        TextButton(
                            onClick = {
                                reloadAttempt += 1
                                onRefresh()
                            },
                        ) {
                            Text("重试", color = TriptzColors.buttonFace)
                        }
                        TextButton(onClick = onDismiss) {
                            Text("关闭", color = Color.White.copy(alpha = 0.78f))
                        }
                    }
                }
                Row(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One-based page counter, for example "2/5" on the second of five images.
                    Text(
                        text = "${currentIndex + 1}/${attachments.size}",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    // Works like retry but stays visible even when the image loaded.
                    TextButton(
                        onClick = {
                            reloadAttempt += 1
                            onRefresh()
                        },
                    ) {
                        Text("刷新", color = Color.White.copy(alpha = 0.82f))
                    }
                    TextButton(onClick = onDismiss) {
                        Text("关闭", color = Color.White.copy(alpha = 0.82f))
                    }
                }
                // The arrows appear only when there is a neighbouring page, so paging stops at
                // both ends and never wraps around.
                if (attachments.size > 1) {
                    if (currentIndex > 0) {
                        // Resets zoom, pan and reload counter for the new page, alongside the
                        // state that is keyed by currentIndex.
                        TextButton(
                            onClick = {
                                currentIndex -= 1
                                scale = 1f
                                offset = Offset.Zero
                                reloadAttempt = 0
                            },
                            modifier = Modifier.align(Alignment.CenterStart),
                        ) {
                            Text("‹", color = Color.White, style = MaterialTheme.typography.headlineMedium)
                        }
                    }
                    if (currentIndex < attachments.lastIndex) {
                        TextButton(
                            onClick = {
                                currentIndex += 1
                                scale = 1f
                                offset = Offset.Zero
                                reloadAttempt = 0
                            },
                            modifier = Modifier.align(Alignment.CenterEnd),
                        ) {
                            Text("›", color = Color.White, style = MaterialTheme.typography.headlineMedium)
                        }
                    }
                }
                // Hint pinned to the bottom edge, drawn on top of the image and the zoom area.
                Text(
                    text = "双指缩放 / 点空白处关闭",
                    color = Color.White.copy(alpha = 0.62f),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 12.dp),
                )
            }
        }
    }
}
