package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Item content of the candidate picker list: one selectable candidate row per entry.
 */
class TripReferenceCenterScreenTripReferenceCandidatePickerContentInvokeLambdaLambdaInlinedItemsDefaultClosure1x1x5x4x4(
    private val items: List<TripReferenceCandidate>,
    private val testPrefix: String,
    private val onCandidateSelected: (TripReferenceCandidate) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Runs once per list position; index must be within items, since the row is read with
     * items[index] and an out-of-range index throws.
     */
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        var `$dirty`: Int = `$changed`
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 1-2 of $changed carry the stability of scope; when the caller left them unknown,
        // the composer is asked and 4 (changed) or 2 (same) is recorded.
        if ((`$changed` and 6) == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(scope)) 4 else 2)
        }
        // Same for index in bits 4-5: 0x20 marks a changed index, 0x10 an unchanged one.
        if ((`$changed` and 0x30) == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 0x20 else 0x10)
        }
        // 0x92 means scope and index are both known unchanged and bit 7 is clear, so the whole row
        // can be skipped when the composer allows it.
        if ((`$dirty` and 0x93) == 0x92 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321, `$dirty`, -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        val candidate = items[index]
        `$composer`.startReplaceGroup(892948728)
        sourceInformation(
            `$composer`,
            "C*1214@58124L34,1215@58208L2,1206@57565L672:TripReferenceCenterScreen.kt#etpk5s"
        )
        val testTag = "$testPrefix-candidate-${candidate.id}"
        val actionTestTag = "$testPrefix-candidate-${candidate.id}-action"
        val metaTestTag = "$testPrefix-candidate-${candidate.id}-meta"
        `$composer`.startReplaceGroup(1552842701)
        sourceInformation(`$composer`, "CC(remember):TripReferenceCenterScreen.kt#9igjgp")
        // The select callback is rebuilt whenever either the outer callback or the candidate
        // changes, so a reused slot never selects a stale candidate.
        val selectChanged = `$composer`.changed(onCandidateSelected) or
            `$composer`.changed(candidate)
        var rememberedSelect = `$composer`.rememberedValue()
        if (selectChanged || rememberedSelect === Composer.Companion.Empty) {
            val value = TripReferenceCenterScreenTripReferenceCandidatePickerContentClosure1x1x1x1x2x1x1(
                onCandidateSelected,
                candidate
            )
            `$composer`.updateRememberedValue(value)
            rememberedSelect = value
        }
        val onSelect = rememberedSelect as Function0<Unit>
        `$composer`.endReplaceGroup()
        `$composer`.startReplaceGroup(1552845357)
        sourceInformation(`$composer`, "CC(remember):TripReferenceCenterScreen.kt#9igjgp")
        // The action callback captures nothing, so it is stored once and never replaced.
        var rememberedNoop = `$composer`.rememberedValue()
        if (rememberedNoop === Composer.Companion.Empty) {
            val value = TripReferenceCenterScreenTripReferenceCandidatePickerContentClosure1x1x1x1x2x2x1
            `$composer`.updateRememberedValue(value)
            rememberedNoop = value
        }
        val onAction = rememberedNoop as Function0<Unit>
        `$composer`.endReplaceGroup()
        TripReferenceCandidateRow(
            candidate = candidate,
            testTag = testTag,
            actionTestTag = actionTestTag,
            metaTestTag = metaTestTag,
            actionLabel = "加入行前资料",
            inTrip = null,
            inputOnly = true,
            busy = false,
            onSelect = onSelect,
            onAction = onAction,
            `$composer` = `$composer`,
            `$changed` = 819486720,
            `$changed1` = 0x20
        )
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
