/*
 * Checks the settlement screen's helpers on preview data. canOperateLine decides from a line and
 * the current user id held in a MutableState. updateLocalSettlementLine changes one line of a
 * snapshot and writes the rebuilt snapshot list into state. resolveTripSettlementCurrentUserId
 * maps an id to one present in the lines.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The settlement screen's rules: who may act on a line, when a snapshot completes, who "I" am. */
class TripSettlementRulesTest {
    @Test
    fun screenRulesForLinesAndTheCurrentUser() {
        val mine = settlementLines.first()
        // Only my own line, while not both confirmed and paid, offers actions.
        assertFalse(canOperateLine(true, mutableStateOf<String?>("me"), mine))
        // The third line can be operated by its own user but not by me, so the check compares the
        // line's user with the current id.
        assertTrue(canOperateLine(true, mutableStateOf<String?>("linxi"), settlementLines[2]))
        assertFalse(canOperateLine(true, mutableStateOf<String?>("me"), settlementLines[2]))
        // A snapshot reads completed once every line is confirmed and paid.
        val state = mutableStateOf<List<TripSettlementSnapshotPreview>?>(null)
        // The first two lines are retagged with settlementId latest to belong to this snapshot.
        // Setting paid on the second line must complete the whole snapshot, so the rest of the
        // lines' state in the sample data must already be done.
        val snapshot = settlementSnapshots.first().copy(lines = settlementLines.take(2).map { it.copy(settlementId = "latest") })
        updateLocalSettlementLine(snapshot, listOf(snapshot), state, snapshot.lines[1]) { it.copy(paid = true) }
        assertEquals("已完成", state.value!!.single().status)
        // An unknown current user falls back to the "me" line.
        assertEquals("me", resolveTripSettlementCurrentUserId("ghost", previewLines = settlementLines))
    }
}
