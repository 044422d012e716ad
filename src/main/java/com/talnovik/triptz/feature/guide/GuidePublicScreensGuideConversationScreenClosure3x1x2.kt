/*
 * Renders a full-size column that scrolls vertically and holds a GuidePageSurface built with
 * 12.dp. The conversation content inside it is drawn by a second composable object, built from the
 * same seven values. The imErrorMessage and isLoadingIm MutableState references are passed on
 * unchanged, so any writes made inside that content reach the same state the caller holds.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Keeps the screen values as fields so that an instance can be invoked as a composable lambda on a
 * BoxScope.
 */
internal class GuidePublicScreensGuideConversationScreenClosure3x1x2(
    private val connectionTitle: String,
    private val connectionSubtitle: String,
    private val guide: GuidePreview,
    private val createConsultationOnLoad: Boolean,
    private val imErrorMessage: MutableState<String?>,
    private val isLoadingIm: MutableState<Boolean>,
    private val usePreviewConversation: Boolean,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(p1: BoxScope) {
        // rememberScrollState keeps the scroll offset across recompositions.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            GuidePageSurface(12.dp) {
                // The inner object is created again on each recomposition and invoked straight
                // away with the surface's receiver scope, so its content lays out inside
                // GuidePageSurface.
                GuidePublicScreensGuideConversationScreenClosure3x1x2x1x1(
                    connectionTitle,
                    connectionSubtitle,
                    guide,
                    createConsultationOnLoad,
                    imErrorMessage,
                    isLoadingIm,
                    usePreviewConversation,
                )(this)
            }
        }
    }
}
