/*
 * Exercises login and the authenticated HTTP path through AppContainer's repositories, with no UI,
 * against a BackendStub. signIn sends a code, reads it back from the stub, logs in with the
 * revision ids of all required consents, and stores the session through markLoggedIn. The tests
 * check the stored session, the token rotation after the stub expires the access tokens, and the
 * mapping of a backend envelope error to the user message.
 */
package com.talnovik.triptz.feature.auth

import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Login and the session's HTTP path through AppContainer, as the app joins them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SmsLoginTest {
    private val backend = BackendStub(log = {}).start()
    private val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext())
    }
    private val phone = "13800000000"

    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Returns the LoginResult; markLoggedIn must return true for the session to count as started.
     */
    private fun signIn() = runBlocking {
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        assertTrue(container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id))
        result
    }

    @Test
    fun smsLoginSignsInAndPersistsTheSession() {
        val result = signIn()

        assertTrue(container.authSessionManager.state.value.isLoggedIn)
        assertEquals(result.user.id, container.authSessionManager.state.value.userIdentity)
        assertEquals(result.accessToken, container.tokenStore.accessToken())
        // This call is authenticated, and it shows that the consents accepted at login leave
        // nothing to accept.
        assertFalse(runBlocking { container.appDocumentRepository.getConsentStatus() }.requiresConsent)
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndTheCallRetried() {
        val first = signIn()
        // After this, the current access token is rejected, so the next authenticated call gets a
        // 401.
        backend.expireAccessTokens()

        // The result is ignored; the call exists only to send an authenticated request through the
        // refresh path.
        runBlocking { container.appDocumentRepository.getConsentStatus() }

        assertTrue(container.authSessionManager.state.value.isLoggedIn)
        val refreshed = container.tokenStore.readSession()
        // Both tokens must change, so the refresh token is rotated along with the access token.
        assertTrue(refreshed.accessToken != first.accessToken && refreshed.refreshToken != first.refreshToken)
    }

    @Test
    fun envelopeErrorSurfacesAsTheUserMessage() = runBlocking {
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents().map { it.revisionId }
        // The same trick as in the overlay test: a code that cannot equal the one sent.
        val wrongCode = if (backend.lastSmsCode(phone) == "000000") "111111" else "000000"

        // exceptionOrNull()!! fails the test if login unexpectedly succeeds.
        val failure = runCatching { container.authRepository.login(phone, wrongCode, consents) }.exceptionOrNull()!!

        // The backend's message wins over the fallback text passed to toUserMessage.
        assertEquals("验证码错误，请重新输入", failure.toUserMessage("登录失败"))
        assertFalse(container.authSessionManager.state.value.isLoggedIn)
    }
}
