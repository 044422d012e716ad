/*
 * Lays out the card body of a top sheet inside a ColumnScope. The section title row is built from
 * the title, subtitle, trailing text and optional trailing content, and the caller's content
 * follows below it.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Card content of a top sheet: the title row followed by the caller's content. */
internal class GuidePublicScreensGuideTopSheetSurfaceClosure(
    private val title: String,
    private val subtitle: String?,
    private val trailingText: String?,
    private val trailingContent: (@Composable RowScope.() -> Unit)?,
    private val content: @Composable ColumnScope.() -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(surfaceScope: ColumnScope) {
        GuideSectionTitleRow(
            title,
            subtitle,
            trailingText,
            trailingContent,
        )
        // The received scope is passed as the receiver, so the caller's ColumnScope modifiers
        // apply to this same column.
        content(surfaceScope)
    }
}
