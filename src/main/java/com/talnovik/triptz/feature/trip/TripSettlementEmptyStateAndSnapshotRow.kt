/*
 * Provides three pieces of the settlement screen: an empty-state card, a row for one snapshot in
 * the history, and a private ledger preview that lists each member's net position. The snapshot
 * row becomes tappable only when it is given an onClick, and its chevron follows the same
 * condition. The ledger preview picks a currency for each member from that member's source lines,
 * falling back to the preview's code. It then colours and labels each amount by the sign of
 * netMinor.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Shows a titled card whose only content is the detail text, in secondary colour and small body
 * style. Nothing in it responds to taps.
 */
@Composable
internal fun TripSettlementEmptyState(
    title: String,
    detail: String,
) {
    TripPanelCard(
        title = title,
    ) {
        Text(
            text = detail,
            color = TriptzColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun TripSettlementSnapshotRow(
    preview: TripSettlementSnapshotPreview,
    onClick: (() -> Unit)? = null,
) {
    // The click modifier sits after clip and background but before padding, so the touch area and
    // its ripple cover the whole rounded card, including the 14dp inset. With a null onClick, the
    // plain Modifier adds nothing and the row ignores taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(TriptzColors.backgroundPrimary.copy(alpha = 0.42f))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(14.dp)
            .testTag("trip-settlement-row-${preview.id}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TriptzBrandIcon(
            icon = TriptzBrandIcons.SplitBill,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = TriptzColors.brandGreen,
        )
        // Weight 1f gives this column the width left after the icon, the count pill and any
        // chevron. A long name or status then ellipsizes instead of pushing those out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = preview.name,
                color = TriptzColors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = preview.status,
                color = TriptzColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // This counts preview.lines entries, one per member line, not distinct people across
        // source lines.
        Text(
            text = "${preview.lines.size} 人",
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(TriptzColors.brandGreenTint)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = TriptzColors.brandGreenDark,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The chevron appears only on clickable rows, matching the conditional click modifier
        // above.
        if (onClick != null) {
            TriptzBrandIcon(
                icon = TriptzBrandIcons.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = TriptzColors.textTertiary,
            )
        }
    }
}

/**
 * Lists every member line of the preview as a compact budget row, showing the net amount in minor
 * units with a colour and label chosen by its sign.
 */
@Composable
private fun TripSettlementLedgerPreview(
    preview: TripSettlementPreview,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The member's currency is used only when their non-null source line codes reduce to
        // exactly one distinct value; otherwise the preview-wide code applies. For example, JPY,
        // JPY and null give JPY, while JPY and USD give preview.currencyCode, as does a missing
        // map or member entry.
        preview.lines.forEachIndexed { index, line ->
            val lineCurrencyCode = preview.sourceLinesByMemberId?.get(line.memberId)
                ?.mapNotNull { it.currencyCode }
                ?.distinct()
                ?.takeIf { it.size == 1 }
                ?.singleOrNull()
                ?: preview.currencyCode

            // The tag uses the list index, not the member id, so a member's tag changes if the
            // order of preview.lines changes.
            TripCompactBudgetRow(
                title = line.memberName,
                subtitle = buildString {
                    // The subtitle joins the status label, then " · 支出 " with paidText, then " ·
                    // 应分摊 " with owedText. Those texts are used exactly as given and are not
                    // formatted here.
                    append(line.sourceStatus.label)
                    append(" · 支出 ")
                    append(line.paidText)
                    append(" · 应分摊 ")
                    append(line.owedText)
                },
                amountText = formatCurrencyMinorWithCode(line.netMinor, lineCurrencyCode),
                amountColor = when {
                    // Zero falls through both checks. A netMinor of 0 gets the primary text colour
                    // and "已平衡", while 1500 gets green with "待收款" and -1500 gets warning with
                    // "待付款".
                    line.netMinor > 0L -> TriptzColors.brandGreen
                    line.netMinor < 0L -> TriptzColors.warning
                    else -> TriptzColors.textPrimary
                },
                amountDetail = if (line.netMinor > 0L) {
                    "待收款"
                } else if (line.netMinor < 0L) {
                    "待付款"
                } else {
                    "已平衡"
                },
                testTag = "trip-settlement-ledger-preview-$index",
            )
        }
    }
}
