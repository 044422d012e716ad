/*
 * Checks SharePayload's derived texts: whitespace collapsed, the title as fallback for a blank
 * description, a shortened long description, and title, description and link joined by newlines.
 */
package com.talnovik.triptz.feature.share

import org.junit.Assert.assertEquals
import org.junit.Test

/** How a share payload shapes the WeChat description and the system share text. */
class SharePayloadTest {
    @Test
    fun descriptionIsCompactedAndShortenedAndFallsBackToTheTitle() {
        val payload = SharePayload("西湖", "  苏堤\n  白堤  ", "https://m.travelhub.example/share/cms/contents/1", null)
        assertEquals("苏堤 白堤", payload.normalizedDescription)
        assertEquals("西湖\n苏堤 白堤\nhttps://m.travelhub.example/share/cms/contents/1", payload.systemShareText)

        assertEquals("西湖", SharePayload("西湖", " ", "u", null).normalizedDescription)
        val long = SharePayload("t", "字".repeat(120), "u", null).normalizedDescription
        // 120 characters become 93 kept ones plus three dots, 96 in all.
        assertEquals(96, long.length)
        assertEquals("字".repeat(93) + "...", long)
    }
}
