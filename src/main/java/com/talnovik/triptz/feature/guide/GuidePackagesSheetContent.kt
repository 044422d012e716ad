/*
 * Renders a guide's first three packages as cards in a sheet column, each tagged by package id.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class GuidePackagesSheetContent(
    private val displayGuide: GuidePreview,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(sheetScope: ColumnScope) {
        // Fewer than three packages are all shown; an empty list renders nothing.
        for (filePackage in displayGuide.packages.take(3)) {
            GuidePackageCard(filePackage, Modifier.testTag("guide-detail-package-" + filePackage.id))
        }
    }
}
