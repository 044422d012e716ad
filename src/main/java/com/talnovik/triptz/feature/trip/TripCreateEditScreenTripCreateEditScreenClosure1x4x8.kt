/*
 * Renders the trip form's join policy picker as a composable lambda. It lays out one option per
 * TripJoinPolicy entry in a single row, and each click writes that policy into the MutableState
 * the caller passed in, where the caller reads it back.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Join policy choice of the trip form, one option per policy.
 */
internal class TripCreateEditScreenTripCreateEditScreenClosure1x4x8(
    private val joinPolicyState: MutableState<TripJoinPolicy>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Each option takes weight 1f, so the options share the row width equally after the 12dp
        // gaps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // An option is selected when its policy equals the state value, and its test tag
            // carries policy.name.
            TripJoinPolicy.entries.forEach { policy ->
                TripJoinPolicyOption(
                    policy = policy,
                    selected = joinPolicyState.value == policy,
                    onClick = { joinPolicyState.value = policy },
                    modifier = Modifier.weight(1f).testTag("trip-create-join-policy-${policy.name}"),
                )
            }
        }
    }
}
