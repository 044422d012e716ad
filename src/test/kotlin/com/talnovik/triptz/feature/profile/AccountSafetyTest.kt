/*
 * Renders ProfileScreen directly with an AppContainer built against a BackendStub and drives the
 * settings drawer through semantics actions. The blocked-users test blocks a second account
 * through the repository, unblocks it in the UI and confirms the server list is empty. The
 * deletion test first submits a wrong code, then the code the stub recorded, and waits for the
 * logout callback the screen was given.
 */
package com.talnovik.triptz.feature.profile

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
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
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings drawer's blocked users (with unblock) and account deletion, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountSafetyTest {
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    private val backend = BackendStub(log = {}).start()
    /**
     * The property is set here, after the stub has started and before AppContainer is constructed.
     */
    private val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext())
    }
    /**
     * Only the lambda handed to ProfileScreen sets this flag, and the deletion test waits on it at
     * the end.
     */
    private var loggedOut = false

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * With keep set to false, the account is created and its id returned, but the session is not
     * switched to it, so the later login stays current.
     */
    private fun login(phone: String, keep: Boolean = true): String = runBlocking {
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        if (keep) container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        result.user.id
    }

    private fun showProfile() {
        rule.setContent {
            TriptzTheme {
                with(container) {
                    ProfileScreen(
                        appDocumentRepository, profileRepository, membershipRepository, messageRepository, orderRepository,
                        paymentRepository, regionRepository, routeRepository, feedbackRepository, safetyRepository, null,
                        contentRepository, homeRepository, tripRepository, guideRepository, imRepository, null, 0L, {}, true,
                        { loggedOut = true }, {}, { _, _ -> }, {}, {}, {}, 0.dp, {},
                    )
                }
            }
        }
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        // performSemanticsAction calls the click action directly instead of injecting a touch, so
        // it does not depend on where the node sits on screen.
        rule.onNodeWithTag(tag, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun tapText(text: String) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // The same text can label more than one clickable node, so the first match in the merged
        // tree is taken.
        rule.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun blockedUserIsUnblockedFromTheDrawer() {
        val other = login("13900000001", keep = false)
        login("13800000000")
        // The block is made through the repository before the screen is shown, so the drawer's
        // list loads with one entry.
        runBlocking { container.safetyRepository.blockUser(other, "im") }
        showProfile()
        tap("profile-settings-button")
        tap("profile-settings-blocked-users")
        tapText("解除")
        waitFor(hasText("暂无已拉黑用户"))
        assertTrue(runBlocking { container.safetyRepository.getBlockedUsers() }.isEmpty())
    }

    @Test
    fun accountDeletionWithTheSmsCodeIsAcceptedAndSignsOut() {
        login("13800000000")
        showProfile()
        tap("profile-settings-button")
        tap("profile-settings-delete-account")
        tapText("发送验证码")
        waitFor(hasText("验证码已发送"))
        // onNode needs exactly one text field on screen. A wrong code is submitted first, and the
        // retry below writes into the same field.
        rule.onNode(hasSetTextAction()).performTextReplacement("000000")
        tapText("我理解数据删除后不可恢复，并确认永久注销")
        tapText("确认注销账号")
        tapText("永久删除")
        waitFor(hasText("验证码错误或已过期"))

        // The stub records the deletion code it sent, so the second attempt submits the real one.
        rule.onNode(hasSetTextAction()).performTextReplacement(backend.lastDeletionSmsCode("13800000000")!!)
        tapText("确认注销账号")
        tapText("永久删除")
        waitFor(hasText("申请已受理"))
        assertTrue(backend.isDeletionRequested("13800000000"))
        tapText("完成并退出")
        // Only the screen's callback sets loggedOut, so reaching this point shows that the
        // completed deletion signs the user out.
        rule.waitUntil(10_000) { loggedOut }
    }
}
