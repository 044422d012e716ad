/*
 * Renders BlockedUsersScreen alone, with the SafetyRepository of an AppContainer wired to
 * BackendStub. It checks that a user blocked through the repository is listed and can be unblocked
 * from the screen. The backend has to know both users, so both log in, but only the second session
 * is kept, which makes that user the one who blocks.
 */
package com.talnovik.triptz.feature.safety

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.theme.TriptzTheme
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The blocked-user list and unblocking through BlockedUsersScreen, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BlockedUsersTest {
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    private val backend = BackendStub(log = {}).start()
    /**
     * The key store and base URL are set before AppContainer is built, so its repositories reach
     * this BackendStub.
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

    /** Logs [phone] in; the session is kept only when [keep]. Returns the user id. */
    private fun login(phone: String, keep: Boolean): String = runBlocking {
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        if (keep) container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        result.user.id
    }

    @Test
    fun blockedUserIsListedAndUnblocked() {
        // Logging the other phone in without keeping the session creates that user and yields its
        // id, which the kept user then blocks.
        val other = login("13900000001", keep = false)
        login("13800000000", keep = true)
        runBlocking { container.safetyRepository.blockUser(other, "im") }
        rule.setContent { TriptzTheme { BlockedUsersScreen(container.safetyRepository, onDismiss = {}) } }

        // The row shows the blocked user's phone masked, keeping only its first three and last
        // four digits.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("@139****0001")).fetchSemanticsNodes().isNotEmpty() }
        // Only one user is blocked, so the single unblock button found by its text belongs to that
        // row.
        rule.onNodeWithText("解除").performClick()

        rule.waitUntil(10_000) { rule.onAllNodes(hasText("暂无已拉黑用户")).fetchSemanticsNodes().isNotEmpty() }
        // Both the empty-state text and an empty backend list are required.
        assertTrue(runBlocking { container.safetyRepository.getBlockedUsers() }.isEmpty())
    }
}
