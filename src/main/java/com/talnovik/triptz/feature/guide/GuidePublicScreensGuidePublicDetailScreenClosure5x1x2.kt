/*
 * Renders the guide detail body as a composable function object that runs inside a BoxScope. The
 * enclosing screen hands it the guide plus a set of MutableState holders, and this class forwards
 * them to two nested composable objects without reading them itself. The header content receives
 * the feedback, share, report, block and conversation state. The surface content receives the
 * service date, calendar month, slot, window, time sheet and portfolio preview state. Because the
 * holders are passed as shared references and not as values, any write made through them updates
 * the caller's state.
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
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * Scrollable body of the public guide detail screen: the page header followed by the service surface,
 * padded at the bottom so the floating dock does not cover it.
 */
internal class GuidePublicScreensGuidePublicDetailScreenClosure5x1x2(
    private val displayGuide: GuidePreview,
    private val onBack: () -> Unit,
    private val feedbackMessageDelegate: MutableState<String?>,
    private val showsShareSheetDelegate: MutableState<Boolean>,
    private val hasWriteAuthority: Boolean,
    private val isLoggedIn: Boolean,
    private val reportTargetTypeDelegate: MutableState<Int?>,
    private val onOpenConversation: (GuidePreview) -> Unit,
    private val showsBlockConfirmationDelegate: MutableState<Boolean>,
    private val guideTimeZone: ZoneId,
    private val serviceToday: LocalDate,
    private val selectedServiceDateDelegate: MutableState<LocalDate>,
    private val serviceCalendarMonthDelegate: MutableState<YearMonth>,
    private val selectedServiceSlotIdDelegate: MutableState<String?>,
    private val selectedServiceWindowDelegate: MutableState<GuideBookingWindow?>,
    private val showServiceTimeSheetDelegate: MutableState<Boolean>,
    private val previewingPortfolioDelegate: MutableState<GuidePortfolioPreview?>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        // verticalScroll comes before padding, so the bottom padding is part of the scrolled
        // content and adds space at the end of the scroll range instead of shrinking the viewport;
        // rememberScrollState keeps the offset across recompositions.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = guideBottomDockContentPadding()),
        ) {
            // The header takes the guide's name and region, a fixed tag string and onBack; the
            // trailing lambda fills its content slot.
            GuidePageHeader(
                displayGuide.displayName,
                displayGuide.regionName,
                "guide-public-detail-header",
                onBack,
            ) {
                // A new closure object is built on every recomposition and is called at once with
                // (), so it reads the current holder references each time.
                GuidePublicScreensGuidePublicDetailScreenClosure5x1x2x1x1(
                    displayGuide,
                    feedbackMessageDelegate,
                    showsShareSheetDelegate,
                    hasWriteAuthority,
                    isLoggedIn,
                    reportTargetTypeDelegate,
                    onOpenConversation,
                    showsBlockConfirmationDelegate,
                )()
            }
            GuidePageSurface {
                // The object is invoked with this, which is the receiver scope of
                // GuidePageSurface, so the nested content can lay itself out in that scope.
                GuidePublicScreensGuidePublicDetailScreenClosure5x1x2x1x2(
                    displayGuide,
                    guideTimeZone,
                    serviceToday,
                    selectedServiceDateDelegate,
                    serviceCalendarMonthDelegate,
                    selectedServiceSlotIdDelegate,
                    selectedServiceWindowDelegate,
                    showServiceTimeSheetDelegate,
                    previewingPortfolioDelegate,
                )(this)
            }
        }
    }
}
