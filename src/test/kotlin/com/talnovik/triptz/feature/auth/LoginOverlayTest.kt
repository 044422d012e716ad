/*
 * Shows LoginOverlay in @Before, with an AppContainer pointed at a BackendStub, and records the
 * onLoginSuccess result and the onClose call in fields. prepare types the phone number, sends a
 * code, waits until the stub has issued it and the agreement rows are composed, then ticks both
 * agreements. The first test checks that submit is enabled only with a code and both agreements,
 * then that the result and close callbacks fire. The second enters a wrong code and expects the
 * backend's message in the error node.
 */
package com.talnovik.triptz.feature.auth

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.theme.TriptzTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The login overlay against the backend stand-in: code, agreements, login. */
@RunWith(RobolectricTestRunner::class)
class LoginOverlayTest {
    @get:Rule
    val rule = createComposeRule()

    private val backend = BackendStub(log = {}).start()
    private val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext())
    }
    /**
     * Used as the login number and, in the success test, as the expected user name.
     */
    private val phone = "13800000000"
    /**
     * Stays null unless onLoginSuccess fires.
     */
    private var result: LoginResult? = null
    private var closed = false

    @Before
    fun show() {
        rule.setContent {
            TriptzTheme {
                LoginOverlay(
                    authRepository = container.authRepository,
                    umengSdkManager = container.umengSdkManager,
                    onClose = { closed = true },
                    onLoginSuccess = { result = it },
                )
            }
        }
    }

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000, condition)

    /** Types the phone number, sends the code, ticks both required agreements; returns the code sent. */
    private fun prepare(): String {
        rule.onNodeWithTag("login-phone").performTextInput(phone)
        rule.onNodeWithTag("login-send-code").performClick()
        // The code is issued asynchronously, and the agreement rows may not be composed yet, so
        // both are awaited before any click.
        waitFor { backend.lastSmsCode(phone) != null }
        waitFor { rule.onAllNodesWithTag("login-consent-user-service-agreement").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("login-consent-privacy-policy").performClick()
        rule.onNodeWithTag("login-consent-user-service-agreement").performClick()
        // Returns the latest code the stub issued for this phone.
        return backend.lastSmsCode(phone)!!
    }

    @Test
    fun loginWithTheSmsCodeAndAgreementsHandsOverTheResult() {
        val code = prepare()
        // Right after sending, both the send button and submit are disabled; submit is disabled
        // because the code field is still empty.
        rule.onNodeWithTag("login-send-code").assertIsNotEnabled()
        rule.onNodeWithTag("login-submit").assertIsNotEnabled()

        rule.onNodeWithTag("login-code").performTextInput(code)
        // Unticking the privacy agreement disables submit even with a code entered; ticking it
        // again enables it.
        rule.onNodeWithTag("login-consent-privacy-policy").performClick()
        rule.onNodeWithTag("login-submit").assertIsNotEnabled()
        rule.onNodeWithTag("login-consent-privacy-policy").performClick()
        rule.onNodeWithTag("login-submit").assertIsEnabled().performClick()

        waitFor { result != null }
        // The stub's user carries the phone number as its user name.
        assertEquals(phone, result!!.user.userName)
        rule.onNodeWithTag("login-close").performClick()
        assertEquals(true, closed)
    }

    @Test
    fun wrongCodeShowsTheBackendMessage() {
        val code = prepare()
        // Picks a code that surely differs from the one sent: 111111 if the real code is 000000,
        // otherwise 000000.
        rule.onNodeWithTag("login-code").performTextInput(if (code == "000000") "111111" else "000000")
        rule.onNodeWithTag("login-submit").performClick()

        waitFor { rule.onAllNodesWithTag("login-error").fetchSemanticsNodes().isNotEmpty() }
        // The backend's message is shown verbatim in the error node.
        rule.onNodeWithTag("login-error").assertTextEquals("验证码错误，请重新输入")
        assertNull(result)
    }
}
