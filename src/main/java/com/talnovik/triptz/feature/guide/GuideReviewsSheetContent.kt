/*
 * Fills the reviews sheet with placeholder rows when a guide has no reviews, and otherwise with
 * its first two reviews as tagged cards.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class GuideReviewsSheetContent(
    private val displayGuide: GuidePreview,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(sheetScope: ColumnScope) {
        if (displayGuide.reviews.isEmpty()) {
            GuideInfoRow("评分", "暂无")
            GuideInfoRow("评价", "暂无评价")
        } else {
            val shown = displayGuide.reviews.take(2)
            for ((index, review) in shown.withIndex()) {
                GuideReviewCard(review, Modifier.testTag("guide-detail-review-" + review.id))
                // Dividers go only between cards, so two reviews get one divider and a single
                // review gets none.
                if (index != shown.lastIndex) {
                    GuideThinDivider()
                }
            }
        }
    }
}
