/*
 * Renders the wallet ledger preview list inside a column as one disclosure row per entry, with a
 * thin divider between rows, or as a single placeholder info row when the list is empty.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class GuideCenterScreensGuideCenterEarningsScreenClosure3x2(
    private val ledgerPreviews: List<GuideWalletLedgerPreview>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        if (ledgerPreviews.isEmpty()) {
            GuideInfoRow("\u6682\u65e0\u8d26\u672c", "\u8ba2\u5355\u5b8c\u6210\u540e\u4f1a\u5728\u8fd9\u91cc\u5c55\u793a\u5165\u8d26\u8bb0\u5f55")
        }
        // On an empty list this loop draws nothing, so the placeholder above is the only content;
        // with three entries lastIndex is 2, so dividers follow rows 0 and 1 only.
        ledgerPreviews.forEachIndexed { index, entry ->
            GuideCenterDisclosureRow(
                title = entry.title,
                detail = entry.subtitle,
                value = entry.amountText,
                testTag = "guide-center-ledger-" + entry.id,
            )
            // Dividers go between rows only, not after the last one.
            if (index != ledgerPreviews.lastIndex) {
                GuideThinDivider()
            }
        }
    }
}
