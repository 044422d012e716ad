/*
 * Checks two pure helpers behind the like and favourite controller: isLikelyGuid accepts only
 * GUID-shaped ids, and formatContentCount shortens counts.
 */
package com.talnovik.triptz.feature.content

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the like/favourite controller applies before it calls the backend. */
class ContentInteractionRulesTest {
    @Test
    fun onlyServerIdsAreSentAndCountsAreShortened() {
        assertTrue(isLikelyGuid("8f3c2a10-5b7e-4c1d-9a20-000000000001"))
        assertFalse(isLikelyGuid("sample-content-1"))
        assertEquals("960", formatContentCount(960))
        // 12,345 is divided by 10,000 and shown with one decimal, so it becomes 1.2 followed by 万.
        assertEquals("1.2万", formatContentCount(12_345))
    }
}
