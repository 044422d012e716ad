/*
 * Fills a column with four labelled GuideInfoRow entries in a fixed order, taken from the guide's
 * booking fields: hours, lead time, party size and languages.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Booking information rows inside the guide top sheet. */
internal class GuidePublicScreensGuidePublicDetailScreenClosure5x1x2x1x2x1(
    val displayGuide: GuidePreview,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        GuideInfoRow("可约时长", displayGuide.bookingHoursText)
        GuideInfoRow("提前预约", displayGuide.leadTimeText)
        GuideInfoRow("最多人数", displayGuide.maxPartyText)
        GuideInfoRow("服务语言", displayGuide.languages)
    }
}
