/*
 * Renders the membership page body as a BoxScope composable: a full-size column that scrolls
 * vertically, padded at the bottom to clear the dock, with a header above a surface. The pending
 * flag picks the header title and test tag and is also passed to both child lambdas. The same
 * screenDetail and errorMessage state objects go to the surface content.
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

// Scrollable membership page body shown inside the pull-to-refresh container.
internal class OrderScreensOrderMembershipScreenClosure3x1x2(
    private val pending: Boolean,
    private val onBack: () -> Unit,
    private val screenDetail: MutableState<OrderMembershipDetailPreview>,
    private val errorMessage: MutableState<String?>,
) : @Composable (BoxScope) -> Unit {
    /**
     * The BoxScope argument is never read, so the column uses no box-specific alignment.
     */
    @Composable
    override fun invoke(scope: BoxScope) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = guideBottomDockContentPadding()),
        ) {
            // Arguments are positional: title, null for the second slot, test tag, back action,
            // then a trailing composable lambda.
            GuidePageHeader(
                if (pending) "会员订阅" else "会员详情",
                null,
                if (pending) "order-membership-pending-header" else "order-membership-active-header",
                onBack,
                { OrderScreensOrderMembershipScreenClosure3x1x2x1x1(pending)() },
            )
            // The surface content lambda forwards its own receiver, as this, to the inner
            // composable.
            GuidePageSurface(
                12.dp,
                { OrderScreensOrderMembershipScreenClosure3x1x2x1x2(pending, screenDetail, errorMessage)(this) },
            )
        }
    }
}
