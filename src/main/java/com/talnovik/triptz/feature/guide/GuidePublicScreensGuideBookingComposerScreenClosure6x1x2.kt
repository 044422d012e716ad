/*
 * Renders the booking composer's scrolling body as a composable function of the refresh
 * container's BoxScope: a full-size column holding a page header and a page surface. The header's
 * extra content and the surface content come from two further closure classes, built on every
 * invocation and called at once. The MutableState holders are passed on as the same objects, so
 * nested content reads and writes the state this class received. The plain values, such as the
 * amounts and flags, are whatever was captured when this instance was constructed.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.talnovik.triptz.core.auth.AuthRecoveryAction

// Scrollable booking composer content placed inside the pull-to-refresh container.
internal class GuidePublicScreensGuideBookingComposerScreenClosure6x1x2(
    private val guide: GuidePreview,
    private val onBack: () -> Unit,
    private val hasDisplayAmount: Boolean,
    private val displayTotalAmount: Double,
    private val errorMessage: MutableState<String?>,
    private val bookingWindow: MutableState<GuideBookingWindow?>,
    private val quoteForDisplay: GuideBookingQuote?,
    private val checkout: MutableState<GuideBookingCheckout?>,
    private val showTimeSheet: MutableState<Boolean>,
    private val usePreviewAmounts: Boolean,
    private val packageQuantities: MutableState<Map<String, Double>>,
    private val isLoggedIn: Boolean,
    private val onLoginRequired: (AuthRecoveryAction) -> Unit,
    private val quoteSummaryRows: List<GuideQuoteSummaryRow>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(refreshContainerScope: BoxScope) {
        // verticalScroll comes before padding, so the bottom padding sits inside the scrolling
        // content and scrolls with it. This lets the last items scroll clear of the bottom dock
        // instead of being covered by it.
        val modifier = Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = guideBottomDockContentPadding())
        Column(modifier = modifier) {
            // Local alias of the guide property, used for the header title and handed on to the
            // surface content.
            val guide = guide
            GuidePageHeader(
                title = guide.displayName,
                subtitle = "预约配置",
                headerTag = "guide-booking-composer-header",
                onBack = onBack,
            ) {
                // The header's trailing content gets only the display-amount flag and total. The
                // closure takes no arguments, so it is constructed and then invoked with empty
                // parentheses.
                GuidePublicScreensGuideBookingComposerScreenClosure6x1x2x1x1(
                    hasDisplayAmount,
                    displayTotalAmount
                )()
            }
            GuidePageSurface {
                // Invoked with this, the scope GuidePageSurface gives its content lambda, so the
                // nested composable runs inside the surface's layout.
                GuidePublicScreensGuideBookingComposerScreenClosure6x1x2x1x2(
                    errorMessage,
                    bookingWindow,
                    quoteForDisplay,
                    checkout,
                    showTimeSheet,
                    guide,
                    usePreviewAmounts,
                    packageQuantities,
                    isLoggedIn,
                    onLoginRequired,
                    quoteSummaryRows
                )(this)
            }
        }
    }
}
