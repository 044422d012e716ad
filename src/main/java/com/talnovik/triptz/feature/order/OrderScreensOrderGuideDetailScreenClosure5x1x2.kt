/*
 * Lays out the scrolling body of the guide order detail screen inside a box: a header whose
 * trailing slot and test tag depend on isPending, followed by a page surface that renders the
 * order detail and any error. The state holders are handed to the child closure as they are, so
 * their current values are read where that child composes.
 */
package com.talnovik.triptz.feature.order

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.feature.guide.GuidePageHeader
import com.talnovik.triptz.feature.guide.GuidePageSurface
import com.talnovik.triptz.feature.guide.guideBottomDockContentPadding

/** Scrollable body of the guide order detail screen, leaving room for the bottom dock. */
internal class OrderScreensOrderGuideDetailScreenClosure5x1x2(
    private val isPending: Boolean,
    private val onBack: () -> Unit,
    private val screenDetail: MutableState<OrderGuideDetailPreview>,
    private val errorMessage: MutableState<String?>
) : @Composable (BoxScope) -> Unit {

    @Composable
    override fun invoke(boxScope: BoxScope) {
        // Bottom padding from guideBottomDockContentPadding keeps the last scrolled content clear
        // of the dock; the box receiver itself is not used.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = guideBottomDockContentPadding())
        ) {
            GuidePageHeader(
                "订单详情",
                null,
                if (isPending) "order-guide-pending-header" else "order-guide-active-header",
                onBack,
                { OrderScreensOrderGuideDetailScreenClosure5x1x2x1x1(isPending)() }
            )
            GuidePageSurface(
                12.dp,
                { OrderScreensOrderGuideDetailScreenClosure5x1x2x1x2(isPending, screenDetail, errorMessage)(this) }
            )
        }
    }
}
