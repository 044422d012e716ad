/*
 * Shows the overflow actions as a padded column of single-line rows, one per action, in list
 * order. Implementing `@Composable () -> Unit` lets an instance be passed wherever a content
 * lambda is expected. Each row reports its own action through `onActionClick`. A disabled action
 * still appears, but it is dimmed and ignores taps. An empty list gives an empty padded column.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * 紧凑溢出菜单中的动作列表。
 */
internal class TripWorkbenchScreenTripWorkbenchCompactOverflowMenuClosure3x1(
    private val actions: List<TripPageOverflowAction>,
    private val onActionClick: (TripPageOverflowAction) -> Unit,
) : @Composable () -> Unit {

    /**
     * Reads `actions` and `onActionClick` as captured at construction, so a changed list needs a
     * new instance.
     */
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The modifier order matters here. `heightIn` keeps short rows at 34dp or more.
            // Clipping comes before `clickable` so the press indication stays inside the rounded
            // shape. Padding comes after `clickable`, so the padded area is still tappable.
            // `testTag` comes from the action, so two actions with the same tag cannot be told
            // apart in tests.
            actions.forEach { action ->
                Row(
                    modifier = Modifier
                        .heightIn(min = 34.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .clickable(enabled = action.enabled) { onActionClick(action) }
                        .padding(horizontal = 9.dp, vertical = 7.dp)
                        // 不可用的动作以半透明显示
                        .alpha(if (action.enabled) 1f else 0.42f)
                        .testTag(action.testTag),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The colour is always `textPrimary`, so a disabled row looks dimmed only
                    // because of the row's alpha. Long titles are cut to one line with an
                    // ellipsis.
                    Text(
                        text = action.title,
                        style = MaterialTheme.typography.labelMedium,
                        color = TriptzColors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
