/*
 * Draws the empty-state notice for a section card that has no references, using a fixed title and
 * the detail text of the captured summary. It runs as the content of an animated visibility block
 * and receives the composer and change flags directly.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Empty-state notice shown inside a section card that has no references yet.
 */
internal class TripReferenceCenterScreenTripReferenceSectionCardClosure1x1x2(
    private val summary: TripReferenceSectionSummary
) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
    override fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        sourceInformation(`$composer`, "C876@40223L65:TripReferenceCenterScreen.kt#etpk5s")
        // The trace start here and the end below each run only while a trace is in progress, so
        // the two checks must stay paired.
        if (isTraceInProgress()) {
            traceEventStart(
                472413535, `$changed`, -1,
                "com.talnovik.triptz.feature.trip.TripReferenceSectionCard.<anonymous>.<anonymous>.<anonymous> (TripReferenceCenterScreen.kt:876)"
            )
        }
        // The same composer is passed on so the notice is composed within this group.
        TripEmptyInlineNotice(
            title = "当前还没有资料",
            detail = summary.detail,
            subtitle = null,
            `$composer` = `$composer`,
            `$changed` = 6,
            `$changed1` = 4
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
