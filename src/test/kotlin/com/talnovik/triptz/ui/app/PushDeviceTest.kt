/*
 * Checks that the push device token already held in the Umeng message store is sent to a stub
 * backend under the signed-in user's identity. The stub backend, AndroidKeyStoreStandIn and the
 * API base URL system property are all set up in a field initializer. That way they exist before
 * the Compose rule launches MainActivity and the app container reads them. After each test, stop
 * closes the backend and clears the property. The test accepts the privacy prompt, logs in through
 * the repository layer, then polls the backend until a device shows up.
 */
package com.talnovik.triptz.ui.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.umeng.message.MessageSharedPrefs
import com.umeng.message.provider.MessageProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Push: the SDK's device token registered with the backend for the signed-in user. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PushDeviceTest {
    /**
     * This initializer runs when JUnit builds the test instance, which happens before rules are
     * applied. The activity launched by the rule therefore sees this base URL from its first
     * start.
     */
    private val backend = BackendStub(log = {}).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
        // The push SDK registered this device on an earlier run and keeps its token in its own store.
        val context = ApplicationProvider.getApplicationContext<TriptzApplication>()
        // Sets up the SDK's MessageProvider under the authority built from the package name,
        // before the token is written through MessageSharedPrefs.
        Robolectric.setupContentProvider(MessageProvider::class.java, "${context.packageName}.umeng.message")
        // The first four characters of this token are the ones kept in the masked value asserted
        // at the end.
        MessageSharedPrefs.getInstance(context).setDeviceToken("umeng-device-token-1")
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * A getter rather than a stored value, because the activity and its application exist only
     * once the rule has launched it.
     */
    private val container get() = (rule.activity.application as TriptzApplication).getAppContainer()

    @After
    fun stop() {
        // Closing the server and clearing the property keep one test's backend address from
        // reaching the next test in the same JVM.
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Polls the unmerged semantics tree for up to ten seconds until a node matches; on timeout
     * waitUntil fails the test.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Signs in without driving the login screen: only the privacy prompt is clicked in the UI, and
     * everything else goes through the repository layer.
     */
    private fun signIn(phone: String = "13800000000") {
        waitFor(hasTestTag("first-launch-privacy-accept"))
        rule.onNodeWithTag("first-launch-privacy-accept").performClick()
        runBlocking {
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            // The SMS code is read back from the backend stub, which keeps the last code sent to
            // each phone, and every required consent revision is accepted.
            val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            // The session state set here supplies the user identity that the device alias is
            // compared with below.
            container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        }
    }

    @Test
    fun deviceTokenIsRegisteredForTheSignedInUser() {
        signIn()
        // Registration happens after sign-in without the test waiting on it, so the backend is
        // polled until it lists a device. single() below also fails if more than one device was
        // registered.
        rule.waitUntil(10_000) { runBlocking { container.profileRepository.getMyPushDevices() }.isNotEmpty() }
        val device = runBlocking { container.profileRepository.getMyPushDevices() }.single()
        assertEquals(container.authSessionManager.state.value.userIdentity, device.alias)
        assertEquals("userId", device.aliasType)
        // The expected mask is the token's first four characters followed by four asterisks.
        assertEquals("umen****", device.deviceTokenMasked)
    }
}
