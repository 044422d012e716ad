/*
 * Shows a full-screen publish menu that fades in over 140 ms and out over 120 ms as `visible`
 * changes, while a back press calls `onDismiss`. The menu content comes from
 * `PublishOverlayPublishOverlayClosure4`, which receives the dismiss and create callbacks plus the
 * optional message and is applied to the animation scope. `PublishAction` draws one round, tagged
 * button with an icon and a caption, and it reads the label for both.
 */
package com.talnovik.triptz.feature.publish

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzIcon
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors

@Composable
fun PublishOverlay(
    visible: Boolean = true,
    message: String? = null,
    onDismiss: () -> Unit,
    onCreateContent: () -> Unit = {},
    onCreateRoute: () -> Unit = {},
    onCreateTrip: () -> Unit = {},
) {
    // Back handling follows `visible`, so once `visible` turns false `onDismiss` stops firing,
    // even while the fade-out is still running, and back presses reach other handlers.
    BackHandler(enabled = visible, onBack = onDismiss)

    // The callbacks and message are passed straight through, so the caller owns all state. This
    // composable only reacts to `visible`.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(durationMillis = 140)),
        exit = fadeOut(animationSpec = tween(durationMillis = 120)),
        // Invoked inside a lambda: the closure class has no Function bridge at run time.
        content = {
            PublishOverlayPublishOverlayClosure4(
                onDismiss,
                message,
                visible,
                onCreateContent,
                onCreateRoute,
                onCreateTrip,
            )(this)
        },
    )
}

/**
 * The icon sits in a 64 dp white circle, with the caption 12 dp below it. The whole circle is the
 * tap target, and `testTag` lets UI tests find it.
 */
@Composable
internal fun PublishAction(
    label: String,
    icon: TriptzIconSource,
    testTag: String,
    onClick: () -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Surface(
            modifier = Modifier
                .size(64.dp)
                .clickable(onClick = onClick)
                .testTag(testTag),
            shape = CircleShape,
            color = Color.White,
            shadowElevation = 14.dp,
            tonalElevation = 6.dp,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The label doubles as the icon's content description, so the button's spoken
                // label matches its visible caption.
                TriptzIcon(
                    source = icon,
                    contentDescription = label,
                    tint = TriptzColors.brandGreen,
                )
            }
        }
        // The caption repeats `label` in white, so the visible text and the spoken description
        // stay the same.
        Text(
            text = label,
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
