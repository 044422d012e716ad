package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Body of the portfolio sheet; it passes the guide's portfolio files to the carousel with a
 * remembered preview handler.
 */
internal class GuidePortfolioSheetContent(
    private val displayGuide: GuidePreview,
    private val previewingPortfolio: MutableState<GuidePortfolioPreview?>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$GuideTopSheetSurface`: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C364@18978L44,361@18790L263:GuidePublicScreens.kt#xlfg33")
        if ((`$changed` and 17) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1809233270,
                `$changed`,
                -1,
                "com.talnovik.triptz.feature.guide.GuidePublicDetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GuidePublicScreens.kt:361)"
            )
        }
        val guide = displayGuide
        val portfolioFiles = guide.portfolioFiles
        // The replace group keeps the remembered slot at a stable position so rememberedValue
        // reads back the same handler across recompositions.
        `$composer`.startReplaceGroup(-293358933)
        sourceInformation(`$composer`, "CC(remember):GuidePublicScreens.kt#9igjgp")
        val portfolioChanged = `$composer`.changed(previewingPortfolio)
        var onPreview = `$composer`.rememberedValue()
        // The handler is rebuilt only when the preview state object changes or on first
        // composition, so the carousel receives the same lambda instance otherwise.
        if (portfolioChanged || onPreview === Composer.Companion.Empty) {
            // Opening a portfolio item stores it as the one being previewed.
            onPreview = { item: GuidePortfolioPreview ->
                `GuidePublicDetailScreen$lambda$27`(previewingPortfolio, item)
                Unit
            }
            `$composer`.updateRememberedValue(onPreview)
        }
        `$composer`.endReplaceGroup()
        // The remembered slot is typed Any?, and only the handler stored above ever occupies it,
        // so this cast holds.
        @Suppress("UNCHECKED_CAST")
        GuidePortfolioCarousel(
            guide,
            portfolioFiles,
            onPreview as (GuidePortfolioPreview) -> Unit,
            `$composer`,
            GuidePreview.`$stable`,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
