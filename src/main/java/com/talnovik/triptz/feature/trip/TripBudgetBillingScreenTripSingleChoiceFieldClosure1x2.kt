/*
 * Draws a single-choice field as a row of pill-shaped chips, one per value and label pair. Each
 * chip is marked selected by comparing selectedValue with its value. Background color, text color
 * and border width each move over 220ms to their selected or unselected targets. A tap reports the
 * chip's value through onSelect, and the caller decides the new selectedValue. The optional focus
 * requester is attached to the selected chip only.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors

/** Chip row of a single-choice field; the selected chip animates its colors and border. */
@OptIn(ExperimentalLayoutApi::class)
internal class TripBudgetBillingScreenTripSingleChoiceFieldClosure1x2(
    private val options: List<Pair<String, String>>,
    private val selectedValue: String,
    private val focusRequester: FocusRequester?,
    private val enabled: Boolean,
    private val onSelect: (String) -> Unit,
    private val testTagPrefix: String,
) : @Composable (FlowRowScope) -> Unit {
    /**
     * Chips are drawn in the order of options.
     */
    @Composable
    override fun invoke(flowRowScope: FlowRowScope) {
        // The match ignores case: a selectedValue of "CASH" selects the option "cash". If several
        // values differ only by case, each of them shows as selected.
        options.forEach { (value, label) ->
            val isSelected = selectedValue.equals(value, ignoreCase = true)
            // Animation state is remembered by call position in this loop, so each animation
            // belongs to the option at that index.
            val backgroundColor by animateColorAsState(
                targetValue = if (isSelected) TriptzColors.brandGreenTint else TriptzColors.backgroundSecondary,
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = 220,
                ),
                label = "trip-single-choice-background",
            )
            // The text color follows the same selected test and 220ms timing as the background.
            val contentColor by animateColorAsState(
                targetValue = if (isSelected) TriptzColors.brandGreenDark else TriptzColors.textSecondary,
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = 220,
                ),
                label = "trip-single-choice-content",
            )
            // Unselected chips move to a zero-width border, so only the selected chip shows a
            // visible outline.
            val borderWidth by animateDpAsState(
                targetValue = if (isSelected) 1.5.dp else 0.dp,
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = 220,
                ),
                label = "trip-single-choice-border-width",
            )
            // Modifier order matters here. Clipping comes before the background so the fill is
            // pill-shaped. Clickable comes before padding so the padding is part of the touch
            // area.
            val chipModifier = Modifier
                .then(
                    if (focusRequester != null && isSelected) {
                        // When nothing is selected, no chip gets the focus requester.
                        Modifier.focusRequester(focusRequester)
                    } else {
                        // Other chips get a plain Modifier, which adds no behavior.
                        Modifier
                    },
                )
                .clip(RoundedCornerShape(999.dp))
                .background(backgroundColor)
                .border(
                    width = borderWidth,
                    color = TriptzColors.brandGreen.copy(alpha = 0.55f),
                    shape = RoundedCornerShape(999.dp),
                )
                .clickable(
                    enabled = enabled,
                    onClick = { onSelect(value) },
                )
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag("$testTagPrefix-$value")
            // When enabled is false, clicks are ignored but the chips keep their colors. The test
            // tag joins prefix and value, so the prefix "trip-pay" with "cash" gives
            // "trip-pay-cash".
            Text(
                text = label,
                modifier = chipModifier,
                style = MaterialTheme.typography.labelMedium,
                color = contentColor,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
