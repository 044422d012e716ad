/*
 * Builds the cashier screen's scrollable body as a callable object that the screen invokes with
 * its BoxScope. invoke lays out a header titled with the session subject and a single surface. The
 * surface's content is delegated to OrderPaymentScreensOrderCashierScreenClosure2x1x2x1x1, which
 * receives the same session, provider loading flag, provider error, provider list, recovery
 * callback and payment message state. This class only passes those states through and never writes
 * them.
 */
package com.talnovik.triptz.feature.payment

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.talnovik.triptz.feature.guide.GuidePageHeader
import com.talnovik.triptz.feature.guide.GuidePageSurface
import com.talnovik.triptz.feature.guide.guideBottomDockContentPadding
import com.talnovik.triptz.feature.order.OrderPaymentProviderPreview
import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview

/**
 * The cashier's scrolling page inside the pull-to-refresh box: the header, then the order summary,
 * providers and result sync section, kept clear of the bottom dock.
 */
internal class OrderPaymentScreensOrderCashierScreenClosure2x1x2(
    private val onBack: () -> Unit,
    private val session: OrderPaymentSessionPreview,
    private val isLoadingProviders: MutableState<Boolean>,
    private val providerErrorMessage: MutableState<String?>,
    private val providers: MutableState<List<OrderPaymentProviderPreview>>,
    private val onRecover: () -> Unit,
    private val paymentMessage: MutableState<String?>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = guideBottomDockContentPadding()),
        ) {
            // The header's subtitle is the session subject, and its back action is the same onBack
            // the class was built with.
            GuidePageHeader(
                "收银台",
                session.subject,
                headerTag = "order-cashier-header",
                onBack = onBack,
            )
            GuidePageSurface {
                // A new OrderPaymentScreensOrderCashierScreenClosure2x1x2x1x1 is built on each
                // composition and invoked at once with the surface's own receiver, so its content
                // is drawn inside GuidePageSurface.
                OrderPaymentScreensOrderCashierScreenClosure2x1x2x1x1(
                    session,
                    isLoadingProviders,
                    providerErrorMessage,
                    providers,
                    onRecover,
                    paymentMessage,
                )(this)
            }
        }
    }
}
