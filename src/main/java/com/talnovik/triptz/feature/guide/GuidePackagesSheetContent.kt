package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Body of the packages sheet; it renders one card per package, capped at three.
 */
internal class GuidePackagesSheetContent(
    private val displayGuide: GuidePreview,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$GuideTopSheetSurface`: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C*351@18327L86:GuidePublicScreens.kt#xlfg33")
        // With bit 0 clear and bit 4 set in $changed, the inputs are known unchanged, so a
        // skipping composer reuses the previous output.
        if ((`$changed` and 17) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                335045843,
                `$changed`,
                -1,
                "com.talnovik.triptz.feature.guide.GuidePublicDetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GuidePublicScreens.kt:350)"
            )
        }
        // Only the first three packages are shown; a guide with more still renders three cards.
        for (filePackage in displayGuide.packages.take(3)) {
            GuidePackageCard(filePackage, Modifier.testTag("guide-detail-package-" + filePackage.id), `$composer`, 0, 0)
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
