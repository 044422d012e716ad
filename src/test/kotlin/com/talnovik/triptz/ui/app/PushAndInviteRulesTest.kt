/*
 * Tests two rules without any UI: syncPushDevice's retry count and waits against the backend stub,
 * and TripInviteClipboardGate offering an invite once per clipboard timestamp. The stub logs every
 * request into requests, so the test can count the push-device PUTs. The container is built
 * directly, after the key store class is installed and the URL property is set.
 */
package com.talnovik.triptz.ui.app

import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.feature.trip.TripInviteClipboardGate
import com.talnovik.triptz.feature.trip.TripInviteToken
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The push-device sync's retries and the clipboard invite gate. */
@RunWith(RobolectricTestRunner::class)
class PushAndInviteRulesTest {
    /**
     * A copy-on-write list, so the stub's log callback can append while the test counts.
     */
    private val requests = CopyOnWriteArrayList<String>()
    private val backend = BackendStub(log = { requests += it }).start()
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

    @Test
    fun refusedRegistrationIsTriedThreeTimesWithGrowingWaitsAndAcceptedOneOnce() = runTest {
        // The retry waits double: 1500 ms before the second attempt and 3000 ms before the third.
        assertEquals(listOf(1500L, 3000L), listOf(1, 2).map(::pushDeviceSyncRetryDelayMillis))
        // Signed out, the backend refuses every attempt.
        assertFalse(syncPushDevice(container.profileRepository, "user-1", "token-1", notificationsEnabled = true))
        // Three PUTs in total: the first try plus the two retries whose waits are checked above.
        assertEquals(3, requests.count { it.startsWith("PUT /api/me/push-devices") })

        val user = runBlocking {
            val phone = "13800000000"
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
            result.user.id
        }
        // Signed in, the first attempt succeeds, so the count rises by exactly one, from 3 to 4.
        assertTrue(syncPushDevice(container.profileRepository, user, "token-1", notificationsEnabled = false))
        assertEquals(4, requests.count { it.startsWith("PUT /api/me/push-devices") })
        // The device stored by the backend carries the notificationsEnabled = false that was sent.
        assertFalse(runBlocking { container.profileRepository.getMyPushDevices() }.single().notificationsEnabled)
    }

    @Test
    fun clipboardGateOffersAnInviteOnceAndNeverOurOwnCopy() {
        val gate = TripInviteClipboardGate()
        val token = TripInviteToken.build("川西", "ab12cd")
        // The share code comes back upper-cased, so ab12cd becomes AB12CD. The same token at the
        // same timestamp is offered only once, and a new timestamp offers it again.
        assertEquals("AB12CD", gate.consumeExternalInviteShareCode(token, timestamp = 10L))
        assertNull(gate.consumeExternalInviteShareCode(token, timestamp = 10L))
        assertEquals("AB12CD", gate.consumeExternalInviteShareCode(token, timestamp = 20L))
        // Marking the token as the app's own copy at timestamp 30 suppresses the offer at that
        // timestamp.
        gate.markSelfCopiedInvite(token, timestamp = 30L)
        assertNull(gate.consumeExternalInviteShareCode(token, timestamp = 30L))
        // A bare code is no invite token.
        assertNull(gate.consumeExternalInviteShareCode("AB12CD", timestamp = 40L))
    }
}
