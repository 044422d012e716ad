package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Body of the portfolio sheet; it passes the guide's portfolio files to the carousel with a
 * remembered preview handler.
 */
internal class GuidePortfolioSheetContent(
    private val displayGuide: GuidePreview,
    private val previewingPortfolio: MutableState<GuidePortfolioPreview?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(sheetScope: ColumnScope) {
        val guide = displayGuide
        // The handler is rebuilt only when the preview state object changes, so the carousel
        // receives the same lambda instance otherwise.
        val onPreview = remember(previewingPortfolio) {
            // Opening a portfolio item stores it as the one being previewed.
            { item: GuidePortfolioPreview -> previewingPortfolio.value = item }
        }
        GuidePortfolioCarousel(guide, guide.portfolioFiles, onPreview)
    }
}
