/*
 * Renders the route detail overflow menu as a composable lambda object whose items depend on three
 * flags fixed at construction. Each visible entry is a RouteDetailOverflowMenuItem with its own
 * icon, label, action tag and click callback. The caller supplies the callbacks and decides when
 * the menu is shown.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors

@Suppress("FunctionName")
internal class RouteDetailScreenRouteDetailOverflowMenuClosure3x1(
    private val canShare: Boolean,
    private val onShare: () -> Unit,
    private val isOwner: Boolean,
    private val onAssociate: () -> Unit,
    private val canReport: Boolean,
    private val onReport: () -> Unit,
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        // Items stack with 2.dp between them inside 8.dp padding. When canShare is false and
        // isOwner is true, no item is emitted and only the padded empty column remains.
        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            if (canShare) {
                RouteDetailOverflowMenuItem(
                    icon = TriptzIconSource.Brand(TriptzBrandIcons.Share),
                    label = "分享路线",
                    actionTag = "route-detail-overflow-share",
                    onClick = onShare,
                )
            }
            // Owners never see associate or report. For example, canShare = true, isOwner = false
            // and canReport = false yield two items: share, then associate in brand green.
            if (!isOwner) {
                RouteDetailOverflowMenuItem(
                    icon = TriptzIconSource.Material(Icons.Outlined.Link),
                    label = "关联对象",
                    actionTag = "route-detail-overflow-associate",
                    contentColor = TriptzColors.BrandGreen,
                    onClick = onAssociate,
                )
                // Reporting is only offered to non-owners.
                if (canReport) {
                    // Report uses the danger colour, which sets it apart from the green associate
                    // entry.
                    RouteDetailOverflowMenuItem(
                        icon = TriptzIconSource.Brand(TriptzBrandIcons.Flag),
                        label = "举报路线",
                        actionTag = "route-detail-overflow-report",
                        contentColor = TriptzColors.Danger,
                        onClick = onReport,
                    )
                }
            }
        }
    }
}
