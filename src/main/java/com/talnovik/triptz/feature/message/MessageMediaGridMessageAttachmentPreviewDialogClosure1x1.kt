/*
 * Renders the full-screen body of a message image preview: a zoomable image, a failure panel with
 * a reload button, a close button, and previous/next paging when there are several attachments.
 * The class holds no state of its own. Every holder passed to the constructor is owned by the
 * caller and read here during composition, so a change to any of them recomposes this content.
 * Callbacks write `index`, `loadFailed` and `reloadAttempt` back into those same holders. It
 * implements `@Composable () -> Unit`, so an instance can be passed wherever composable content is
 * expected.
 */
package com.talnovik.triptz.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.TransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.talnovik.triptz.feature.im.ImMessageAttachment
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons

internal class MessageMediaGridMessageAttachmentPreviewDialogClosure1x1(private val transformState: TransformableState, private val imageRequest: ImageRequest, private val loadFailed: MutableState<Boolean>, private val onDismiss: () -> Unit, private val attachments: List<ImMessageAttachment>, private val index: MutableIntState, private val scale: MutableFloatState, private val offset: MutableState<Offset>, private val onRefresh: () -> Unit, private val reloadAttempt: MutableIntState) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Gestures go to `transformState`, while `scale` and `offset` are only read here and
            // applied through `graphicsLayer`, so zooming and panning have a visible effect only
            // if the caller's state updates those two holders.
            AsyncImage(
                model = imageRequest,
                contentDescription = "聊天图片 ${index.intValue + 1}",
                modifier = Modifier.fillMaxSize()
                    .graphicsLayer(
                        scaleX = scale.floatValue,
                        scaleY = scale.floatValue,
                        translationX = offset.value.x,
                        translationY = offset.value.y,
                    )
                    .transformable(state = transformState),
                contentScale = ContentScale.Fit,
                onLoading = { loadFailed.value = false },
                onSuccess = { loadFailed.value = false },
                onError = { loadFailed.value = true },
            )
            // The panel is drawn on top of the image in the same Box, and only after the latest
            // load has errored.
            if (loadFailed.value) {
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
                ) {
                    TriptzBrandIcon(
                        icon = TriptzBrandIcons.Photo,
                        contentDescription = null,
                        tint = Color.White,
                    )
                    Text("图片地址可能已过期", color = Color.White)
                    // `onRefresh` runs before the counter is bumped, so any work the caller does
                    // there happens before the request is rebuilt.
                    TextButton(
                        onClick = {
                            onRefresh()
                            // Bumping the attempt counter forces the image request to be rebuilt
                            reloadAttempt.intValue += 1
                        },
                        content = { Text("重新加载", color = Color.White) },
                    )
                }
            }
            // The close button is declared after the image and the panel, so it is drawn above
            // both.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .size(48.dp)
                    .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                    .testTag("message-image-preview-close"),
                content = { Text("关闭", color = Color.White) },
            )
            // With zero or one attachment no paging is shown; this guard also keeps the modulo
            // arithmetic below from ever running with a size of zero.
            if (attachments.size > 1) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(24.dp),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Adding `attachments.size` keeps the value non-negative, because Kotlin's `%`
                    // takes the sign of the dividend. For example, with index 0 of 3, (0 - 1 + 3)
                    // % 3 = 2.
                    TextButton(
                        // Wraps around to the last image when going back from the first
                        onClick = { index.intValue = (index.intValue - 1 + attachments.size) % attachments.size },
                        content = { Text("上一张", color = Color.White) },
                    )
                    // The counter is shown 1-based, for example "2 / 3" when the index is 1.
                    Text("${index.intValue + 1} / ${attachments.size}", color = Color.White)
                    // Moving forward wraps from the last image to the first. For example, with
                    // index 2 of 3, (2 + 1) % 3 = 0.
                    TextButton(
                        onClick = { index.intValue = (index.intValue + 1) % attachments.size },
                        content = { Text("下一张", color = Color.White) },
                    )
                }
            }
        }
    }
}
