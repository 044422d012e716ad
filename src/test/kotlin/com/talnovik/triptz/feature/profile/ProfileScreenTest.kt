/*
 * Mounts ProfileScreen with an AppContainer built against a BackendStub and a signed-in session,
 * then drives it by test tags. One test saves the editor, first with an email the server rejects,
 * and checks the saved profile. Two others open routes from the route tab in their detail screen.
 * The last checks sanitizeEditableProfilePhone without any UI.
 */
package com.talnovik.triptz.feature.profile

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.theme.TriptzTheme
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ProfileScreen with the app's repositories against the backend stand-in: the profile editor and the route tab with its route details. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    private val backend = BackendStub(log = {}).start()
    /**
     * The base URL property is set once the stub is running and before AppContainer is
     * constructed.
     */
    private val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext())
    }

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    private fun signIn() = runBlocking {
        val phone = "13800000002"
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
    }

    /**
     * Signs in before setContent, so the screen's first loads run with the session already in
     * place.
     */
    private fun showProfile() {
        signIn()
        rule.setContent {
            TriptzTheme {
                with(container) {
                    ProfileScreen(
                        appDocumentRepository, profileRepository, membershipRepository, messageRepository, orderRepository,
                        paymentRepository, regionRepository, routeRepository, feedbackRepository, safetyRepository, null,
                        contentRepository, homeRepository, tripRepository, guideRepository, imRepository, null, 0L, {}, true,
                        {}, {}, { _, _ -> }, {}, {}, {}, 0.dp, {},
                    )
                }
            }
        }
    }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(tag: String) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // The click action is invoked directly, without a touch, so a tagged node is clicked
        // wherever it sits.
        rule.onNodeWithTag(tag, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun type(tag: String, text: String) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
        // performTextReplacement clears the field and writes the whole text, so earlier input
        // never mixes in.
        rule.onNodeWithTag(tag).performTextReplacement(text)
    }

    @Test
    fun editorSavesTheProfileAndTheServerRefusesAnInvalidEmail() {
        showProfile()
        tap("profile-settings-button")
        tap("profile-settings-edit")
        type("profile-editor-nick-name", "山野阿青")
        type("profile-editor-bio", "周末徒步")
        type("profile-editor-email", "not-an-email")
        tap("profile-editor-save")
        // The server's refusal shows as the email format message and leaves the editor open for
        // the next attempt.
        waitFor("邮箱格式不正确")

        type("profile-editor-email", "qing@example.com")
        tap("profile-editor-save")
        // A successful save closes the editor, and its root tag then disappears from the tree.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("profile-editor")).fetchSemanticsNodes().isEmpty() }
        waitFor("山野阿青")
        waitFor("周末徒步")
        // forceRefresh reads from the server, so the email is checked where it was saved.
        assertEquals("qing@example.com", runBlocking { container.profileRepository.getMyProfile(forceRefresh = true) }.email)
    }

    @Test
    fun routeTabListsMyFavouriteRoutesAndOpensOneInItsDetail() {
        showProfile()
        // The favourite is set after the screen is shown but before the route tab is opened, and
        // the tab's list then contains it.
        runBlocking { container.routeRepository.setMyFavoriteTravelRoute("route-dl-erhai") }
        tap("profile-tab-route")
        tap("profile-subtab-favorite")
        waitFor("大理洱海三日环线")
        tap("profile-route-route-dl-erhai")
        // The stops come from the route's detail, not from the list item.
        tap("route-detail-tab-planning")
        waitFor("大理古城南门")
    }

    @Test
    fun myRouteOpensInItsDetailWithTheEditor() {
        showProfile()
        // createMyTravelRouteDraft returns the id that the route row's tag is built from.
        val routeId = runBlocking { container.routeRepository.createMyTravelRouteDraft() }
        tap("profile-tab-route")
        tap("profile-route-$routeId")
        tap("route-detail-edit")
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("route-editor-screen")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun phoneInputKeepsDigitsAndOneLeadingPlus() {
        // Spaces and dashes are dropped and the leading plus is kept.
        assertEquals("+8613800000000", sanitizeEditableProfilePhone("+86 138-0000-0000"))
        // Letters are removed and a plus that is not leading is dropped, so 1a3+8 becomes 138.
        assertEquals("138", sanitizeEditableProfilePhone("1a3+8"))
        // The input is a plus and 20 digits, 21 characters in all, and it comes back as 16
        // characters, the plus included.
        assertEquals(16, sanitizeEditableProfilePhone("+12345678901234567890").length)
    }
}

