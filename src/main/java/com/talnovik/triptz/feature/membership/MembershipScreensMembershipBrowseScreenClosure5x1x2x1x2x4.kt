/*
 * Composable column content for the plan picker. It reads plans.value, so it recomposes whenever
 * the list changes. An empty list shows a notice; otherwise each plan becomes a carousel card.
 * Highlighting comes from the captured selectedPlan, while tapping a card writes only
 * selectedPlanId. The highlight therefore moves only once the enclosing screen rebuilds this
 * object with the new selectedPlan.
 */
package com.talnovik.triptz.feature.membership

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors

// Horizontally scrolling plan carousel, or a notice when no plans are available.
internal class MembershipScreensMembershipBrowseScreenClosure5x1x2x1x2x4(
    private val plans: MutableState<List<MembershipPlanListItem>>,
    private val selectedPlan: MembershipPlanListItem?,
    private val selectedPlanId: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // An empty list shows the "no purchasable plans" notice instead of an empty, scrollable
        // row.
        if (plans.value.isEmpty()) {
            Text(
                text = "当前暂无可购买套餐",
                color = TriptzColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // The test tag is set on the scrolling row itself, so UI tests find the carousel only
            // when at least one plan exists.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .testTag("membership-plan-carousel"),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                plans.value.forEach { plan ->
                    val isSelected = plan.id == selectedPlan?.id
                    // The click lambda is remembered per card and keyed on the state holder and
                    // the plan. A card keeps the same lambda across recompositions until its plan
                    // changes.
                    val onSelect = remember(selectedPlanId, plan) {
                        { selectedPlanId.value = plan.id }
                    }
                    MembershipPlanCarouselCard(plan, isSelected, onSelect)
                }
            }
        }
    }
}
