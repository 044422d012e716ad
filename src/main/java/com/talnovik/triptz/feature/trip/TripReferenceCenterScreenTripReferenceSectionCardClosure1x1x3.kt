/*
 * Renders a 12 dp spaced column with one compact, selected row for each linked reference. Each
 * row's open and manage buttons call the caller's callbacks with that row's reference. The class
 * implements the composable AnimatedVisibilityScope extension type, so an instance can be passed
 * wherever such content is expected.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class TripReferenceCenterScreenTripReferenceSectionCardClosure1x1x3(
    private val references: List<TripReferenceCandidate>,
    private val testPrefix: String,
    private val primaryActionLabel: String,
    private val onPrimaryAction: (TripReferenceCandidate) -> Unit,
    private val onManageAction: (TripReferenceCandidate) -> Unit,
) : @Composable AnimatedVisibilityScope.() -> Unit {
    @Composable
    override fun AnimatedVisibilityScope.invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Test tags come from the prefix and the id. For example, prefix "trip" and id 7 give
            // "trip-linked-7", "trip-linked-7-open" and "trip-linked-7-manage". Repeated ids
            // therefore repeat tags. An empty list draws an empty column.
            references.forEach { reference ->
                TripReferenceCandidateRow(
                    candidate = reference,
                    rowTestTag = "$testPrefix-linked-${reference.id}",
                    primaryTestTag = "$testPrefix-linked-${reference.id}-open",
                    secondaryTestTag = "$testPrefix-linked-${reference.id}-manage",
                    primaryActionLabel = primaryActionLabel,
                    secondaryActionLabel = "管理",
                    compact = true,
                    selected = true,
                    onPrimaryAction = { onPrimaryAction(reference) },
                    onSecondaryAction = { onManageAction(reference) },
                )
            }
        }
    }
}
