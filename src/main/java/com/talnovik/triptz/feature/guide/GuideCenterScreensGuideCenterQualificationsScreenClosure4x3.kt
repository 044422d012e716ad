/*
 * Renders the qualification application list inside a column. Each application becomes a
 * disclosure row, with thin dividers between rows. A null list and an empty list both fall back to
 * the same placeholder info row.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class GuideCenterScreensGuideCenterQualificationsScreenClosure4x3(
    private val applicationPreviews: List<GuideQualificationApplication>?,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        if (applicationPreviews != null) {
            // An empty list shows the placeholder here, and the loop below then draws nothing.
            if (applicationPreviews.isEmpty()) {
                GuideInfoRow(
                    "暂无申请",
                    "可从下方提交新的附加资质申请",
                )
            }
            applicationPreviews.forEachIndexed { index, application ->
                GuideCenterDisclosureRow(
                    application.definitionName,
                    application.reviewRemark ?: "提交于 ${application.createdAt.take(10)}",
                    application.status.toGuideCenterApplicationStatusText(),
                    "guide-center-qualification-application-${application.id}",
                )
                // Dividers go only between rows: three applications give two dividers and none
                // after the last.
                if (index != applicationPreviews.lastIndex) {
                    GuideThinDivider()
                }
            }
        } else {
            GuideInfoRow(
                "暂无申请",
                "可从下方提交新的附加资质申请",
            )
        }
    }
}
