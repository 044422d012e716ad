/*
 * Checks that an invite token on the clipboard for another user's trip is offered when the
 * activity resumes, and that confirming it opens the trip's public invite. One user creates a
 * trip, and its share code is read back. A second user then signs in, and a token built from the
 * trip name and share code is put on the clipboard. The activity is moved down to started and back
 * to resumed so the shell reads the clipboard again.
 */
package com.talnovik.triptz.ui.app

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.feature.trip.CreateTravelTripRequest
import com.talnovik.triptz.feature.trip.TripInviteToken
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A trip-invite token a friend sent, found on the clipboard when the app resumes. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ClipboardInviteTest {
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val container get() = (rule.activity.application as TriptzApplication).getAppContainer()

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Signs in without the UI: code, consents, login, then the session manager. Calling it with
     * another phone switches the session to that user.
     */
    private fun signIn(phone: String) = runBlocking {
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
    }

    @Test
    fun copiedInviteIsOfferedWithTheTripNameAndOpensTheInvite() {
        waitFor(hasTestTag("first-launch-privacy-accept"))
        rule.onNodeWithTag("first-launch-privacy-accept").performClick()
        signIn("13900000001")
        val shareCode = runBlocking {
            // single() fails unless the first user has exactly one trip. forceRefresh makes the
            // list include the trip just created.
            container.tripRepository.createMyTrip(CreateTravelTripRequest("川西环线", "2026-07-01", "2026-07-05", joinPolicy = 1))
            container.tripRepository.getMyTrips(forceRefresh = true).items.single().shareCode
        }
        // Switching users makes the trip on the clipboard someone else's.
        signIn("13800000000")
        // Lets the UI settle after the session change before the clipboard is written.
        rule.waitForIdle()
        rule.activity.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("invite", TripInviteToken.build("川西环线", shareCode)))

        // Stepping down to STARTED and back to RESUMED fires a fresh resume, which is when the
        // shell looks at the clipboard.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor(hasText("好友邀请你加入「川西环线」"))
        rule.onNodeWithTag("clipboard-invite-prompt-confirm").performClick()

        waitFor(hasTestTag("trip-public-invite-hero"))
    }
}
