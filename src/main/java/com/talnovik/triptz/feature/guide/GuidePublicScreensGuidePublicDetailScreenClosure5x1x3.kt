/*
 * Fills a RowScope with a secondary consult button and a primary booking button, each weighted
 * 1.0f so they split the dock width evenly. Each label is chosen from the flags passed in. Each
 * click lambda is remembered with the values it captures as keys, so it is rebuilt only when one
 * of those values changes. Each lambda also checks its flag again before calling the callback, so
 * a click while the flag is false does nothing.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Bottom dock of the guide detail screen with the consult and booking buttons. */
internal class GuidePublicScreensGuidePublicDetailScreenClosure5x1x3(
    private val canStartConversation: Boolean,
    private val isLoggedIn: Boolean,
    private val onOpenConversation: (GuidePreview) -> Unit,
    private val displayGuide: GuidePreview,
    private val selectedBookingWindow: GuideBookingWindow?,
    private val canBook: Boolean,
    private val onOpenBooking: (GuidePreview, GuideBookingWindow?) -> Unit,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(dockScope: RowScope) {
        // canStartConversation is checked first, so when it is false the first label is shown even
        // if the user is logged in.
        val consultTitle = if (!canStartConversation) {
            "\u8d44\u6599\u540c\u6b65\u4e2d"
        } else if (isLoggedIn) {
            "\u5148\u6c9f\u901a"
        } else {
            "\u767b\u5f55\u540e\u6c9f\u901a"
        }
        // The tag depends only on isLoggedIn, so it does not follow the first label branch; for
        // example, when the user is logged in but cannot start a conversation, the tag is still
        // "guide-detail-consult".
        val guideResponsePagerPage = if (isLoggedIn) {
            "guide-detail-consult"
        } else {
            "guide-detail-consult-login"
        }
        GuideSecondaryButton(
            consultTitle,
            guideResponsePagerPage,
            remember(canStartConversation, onOpenConversation, displayGuide) {
                {
                    if (canStartConversation) {
                        onOpenConversation(displayGuide)
                    }
                }
            },
            with(dockScope) { Modifier.weight(1.0f) },
        )
        // An empty availability list takes priority over the selected window, so a non-null window
        // with no availability still gets the first label.
        val bookTitle = if (displayGuide.availability.isEmpty()) {
            "\u6682\u65e0\u53ef\u7ea6"
        } else if (selectedBookingWindow == null) {
            "\u8bf7\u9009\u62e9\u65f6\u6bb5"
        } else {
            "\u53bb\u9884\u7ea6"
        }
        GuidePrimaryButton(
            bookTitle,
            "guide-detail-book",
            remember(canBook, onOpenBooking, displayGuide, selectedBookingWindow) {
                {
                    if (canBook) {
                        onOpenBooking(displayGuide, selectedBookingWindow)
                    }
                }
            },
            with(dockScope) { Modifier.weight(1.0f) },
            canBook,
        )
    }
}
