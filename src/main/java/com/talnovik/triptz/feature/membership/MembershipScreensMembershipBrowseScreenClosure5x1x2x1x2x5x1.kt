/*
 * Composable column content showing a plan's benefits text in secondary colour.
 */
package com.talnovik.triptz.feature.membership

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talnovik.triptz.ui.theme.TriptzColors

// Benefits description of the plan, with a fallback when it is blank.
internal class MembershipScreensMembershipBrowseScreenClosure5x1x2x1x2x5x1(
    private val plan: MembershipPlanListItem,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // A blank description, whether empty or whitespace only such as "  ", is replaced by a
        // default note that benefits take effect as soon as the order is paid.
        Text(
            text = plan.benefitsDescription.ifBlank { "会员权益将在订单支付完成后立即生效。" },
            color = TriptzColors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            lineHeight = MaterialTheme.typography.bodyMedium.lineHeight,
        )
    }
}
