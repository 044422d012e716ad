/*
 * Builds the body of an animated publish menu as a composable function object: the three callbacks
 * given to the constructor go unchanged to three action buttons, so tapping content, route or trip
 * runs the matching callback.
 */
package com.talnovik.triptz.feature.publish

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIconSource

// Content of the animated publish menu: a centered row of the three create actions.
internal class PublishOverlayPublishOverlayClosure4x1x1x3(
    private val onCreateContent: () -> Unit,
    private val onCreateRoute: () -> Unit,
    private val onCreateTrip: () -> Unit,
) : @Composable (AnimatedVisibilityScope) -> Unit {

    /**
     * The override must be marked composable so that it matches the composable function type the
     * class implements.
     */
    @Composable
    override fun invoke(p1: AnimatedVisibilityScope) {
        // Stacks the action row above a fixed bottom gap and centers them horizontally.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Filling the full width gives Arrangement.Center room to center the three actions
            // across the screen.
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Each test tag gives UI tests a fixed handle that does not depend on the visible
                // label.
                PublishAction(
                    label = "内容",
                    icon = TriptzIconSource.Brand(TriptzBrandIcons.Article),
                    testTag = "publish-content-action",
                    onClick = onCreateContent,
                )
                // Inside a row only the width of this square spacer counts, leaving a 32 dp gap
                // between actions.
                Spacer(modifier = Modifier.size(32.dp))
                PublishAction(
                    label = "路线",
                    icon = TriptzIconSource.Brand(TriptzBrandIcons.Route),
                    testTag = "publish-route-action",
                    onClick = onCreateRoute,
                )
                Spacer(modifier = Modifier.size(32.dp))
                PublishAction(
                    label = "行程",
                    icon = TriptzIconSource.Brand(TriptzBrandIcons.Trip),
                    testTag = "publish-trip-action",
                    onClick = onCreateTrip,
                )
            }
            // The 112 dp gap below the row sets how far the actions sit above the bottom of the
            // column.
            Spacer(modifier = Modifier.height(112.dp))
        }
    }
}
