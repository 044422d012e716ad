/*
 * Unit tests for TripInviteToken and TripInviteClipboardGate, with no Android or backend setup. A
 * token built from a title and a code must read back as the upper-cased code, whether from the
 * token itself, a link or free text, and blank or invalid text gives null. The gate must ignore
 * the app's own copy and any repeated read.
 */
package com.talnovik.triptz.feature.trip

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The invite token and links the app builds are read back to their share code. */
class TripInviteTokenTest {
    @Test
    fun builtTokenAndLinksReadBackToTheShareCode() {
        // Built with a lower-case code; every read below returns it upper-cased as 8K2QAB.
        val token = TripInviteToken.build("川西小环线", "8k2qab")

        assertEquals("8K2QAB", TripInviteToken.extractShareCode(token))
        assertEquals("8K2QAB", TripInviteToken.extractClipboardInviteShareCode(token))
        assertEquals("8K2QAB", TripInviteToken.extractShareCode("https://m.mobileh5.example/?path=trip-invite%2F8k2qab"))
        assertEquals("8K2QAB", TripInviteToken.extractShareCode("打开 triptz://trip-invite/8k2qab 加入"))
        assertEquals("8K2QAB", TripInviteToken.extractShareCode("邀请码：8k2qab"))
        assertEquals("8K2QAB", TripInviteToken.extractShareCode(" 8k2qab "))
    }

    @Test
    fun textWithoutACodeIsRejected() {
        assertNull(TripInviteToken.extractShareCode("  "))
        // Three characters that include a punctuation mark yield no code.
        assertNull(TripInviteToken.extractShareCode("ab!"))
        // Only a message carrying the token's title marker counts as a clipboard invite.
        assertNull(TripInviteToken.extractClipboardInviteShareCode("₤TZ:8K2QAB₤"))
    }

    @Test
    fun clipboardGateSkipsOwnCopyAndRepeats() {
        val gate = TripInviteClipboardGate()
        val token = TripInviteToken.build("周末", "CITY01")
        // Marked at time 10, so reading the same token at that same time counts as the app's own
        // copy.
        gate.markSelfCopiedInvite(token, 10L)

        assertNull(gate.consumeExternalInviteShareCode(token, 10L))
        // At time 20 the token counts as external once; the identical read right after is a repeat
        // and returns null.
        assertEquals("CITY01", gate.consumeExternalInviteShareCode(token, 20L))
        assertNull(gate.consumeExternalInviteShareCode(token, 20L))
    }
}
