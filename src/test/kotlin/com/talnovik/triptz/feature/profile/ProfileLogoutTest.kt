/*
 * Checks that logging out from the Profile tab's settings drawer clears the session held by the
 * app container and leaves the app on a screen that shows the Home tab. The setup follows the
 * other feature tests: BackendStub and the base URL property are in place before the activity
 * launches and removed in @After, and sign-in goes through repository calls rather than the login
 * UI.
 */
package com.talnovik.triptz.feature.profile

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.app.MainActivity
import com.talnovik.triptz.waitForConsentCheck
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Logging out from the Profile tab's settings drawer, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProfileLogoutTest {
    private val requests = CopyOnWriteArrayList<String>()
    private val backend = BackendStub(log = { requests += it }).start().also {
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

    /**
     * Waits in the unmerged tree, then clicks the first matching node in the merged tree with the
     * OnClick semantics action.
     */
    private fun tap(matcher: SemanticsMatcher) {
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(matcher)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun logoutFromTheSettingsDrawerSignsOut() {
        tap(hasTestTag("first-launch-privacy-accept"))
        runBlocking {
            val phone = "13800000000"
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        }
        rule.waitForConsentCheck(requests)

        tap(hasTestTag("tab-profile"))
        tap(hasTestTag("profile-settings-button"))
        tap(hasTestTag("profile-settings-logout"))
        // The logout item only opens a confirmation; the confirm button is what signs the user
        // out.
        tap(hasTestTag("profile-logout-confirm"))

        // Polls the session state first, then the Home tab. The final assertion reads the state
        // again, so a session that came back after the tab appeared would still fail the test.
        rule.waitUntil(10_000) { !container.authSessionManager.state.value.isLoggedIn }
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("tab-home")).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(container.authSessionManager.state.value.isLoggedIn)
    }
}
