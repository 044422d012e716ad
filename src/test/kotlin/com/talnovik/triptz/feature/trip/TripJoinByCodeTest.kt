/*
 * Checks TripJoinByCodeScreen on its own, with no backend. Submitting an empty field shows the
 * invalid-code message. Pasting a token built by TripInviteToken from Robolectric's clipboard
 * fills in the code, and submitting then reports it upper-cased through onResolved.
 */
package com.talnovik.triptz.feature.trip

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.ui.theme.TriptzTheme
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Entering an invite code by pasting the token a friend sent. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TripJoinByCodeTest {
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    @Test
    fun codeFromAPastedTokenOpensTheInvite() {
        // Set by the callback; it stays null unless a code resolves.
        var resolved: String? = null
        rule.setContent { TriptzTheme { TripJoinByCodeScreen(onBack = {}, onResolved = { resolved = it }) } }

        rule.onNodeWithTag("trip-join-by-code-submit").performClick()
        // Empty input is rejected, and nothing reaches onResolved.
        rule.onNodeWithText("请输入有效的邀请码").assertExists()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The application context's clipboard service in Robolectric; the token placed here is
        // what the paste action has to pick up.
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("invite", TripInviteToken.build("川西", "ab12cd")))
        rule.onNodeWithTag("trip-join-by-code-paste").performClick()
        rule.onNodeWithTag("trip-join-by-code-submit").performClick()

        // runOnIdle lets the click's effects finish before the value is read; the lower-case
        // ab12cd comes back as AB12CD.
        rule.runOnIdle { assertEquals("AB12CD", resolved) }
    }
}
