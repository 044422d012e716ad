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
 * Body of the reviews sheet; it shows placeholder rows when there are no reviews, otherwise at
 * most two review cards.
 */
internal class GuideReviewsSheetContent(
    private val displayGuide: GuidePreview,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$GuideTopSheetSurface`: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C:GuidePublicScreens.kt#xlfg33")
        if ((`$changed` and 17) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -167059537,
                `$changed`,
                -1,
                "com.talnovik.triptz.feature.guide.GuidePublicDetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GuidePublicScreens.kt:374)"
            )
        }
        // Each branch opens its own replace group with a distinct key so switching between empty
        // and non-empty does not mix up their slots.
        if (displayGuide.reviews.isEmpty()) {
            `$composer`.startReplaceGroup(-503717316)
            sourceInformation(`$composer`, "375@19484L24,376@19537L26")
            GuideInfoRow("评分", "暂无", `$composer`, 54)
            GuideInfoRow("评价", "暂无评价", `$composer`, 54)
            `$composer`.endReplaceGroup()
        } else {
            `$composer`.startReplaceGroup(-503567834)
            sourceInformation(`$composer`, "*379@19720L88")
            // At most two reviews are shown; with five reviews only indices 0 and 1 render.
            for ((index, review) in displayGuide.reviews.take(2).withIndex()) {
                GuideReviewCard(
                    review,
                    Modifier.testTag("guide-detail-review-" + review.id),
                    `$composer`,
                    GuideReviewPreview.`$stable`,
                    0,
                )
                `$composer`.startReplaceGroup(-293331218)
                sourceInformation(`$composer`, "381@19932L18")
                // A divider goes between cards, not after the last: with two reviews lastIndex is
                // 1, so only index 0 gets one; with a single review none is drawn.
                if (index != displayGuide.reviews.take(2).lastIndex) {
                    GuideThinDivider(`$composer`, 0)
                }
                `$composer`.endReplaceGroup()
            }
            `$composer`.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
