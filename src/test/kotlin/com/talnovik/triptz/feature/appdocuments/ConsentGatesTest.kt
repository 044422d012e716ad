/*
 * Drives two Compose consent gates under Robolectric, with an AppContainer pointed at a
 * BackendStub. The first test covers the first-launch privacy gate: its accept and reject
 * callbacks, and the policy sheet it opens. The second shows that the document sheet, composed on
 * its own, displays its error. The third logs in, revises the privacy policy on the stub, and
 * walks the re-consent gate until the backend reports that no consent is needed. Each test
 * instance starts its own stub and sets the base-URL system property before building the
 * container, and clears the property afterwards.
 */
package com.talnovik.triptz.feature.appdocuments

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.theme.TriptzTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first-launch privacy gate and the re-consent gate, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConsentGatesTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * The empty log lambda discards the stub's log output.
     */
    private val backend = BackendStub(log = {}).start()
    /**
     * AndroidKeyStoreStandIn is installed and the base URL set before the AppContainer constructor
     * runs, so the container is built against this test's stub.
     */
    private val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext())
    }

    /**
     * Clearing the property keeps this stub's URL from leaking into containers built by later test
     * classes.
     */
    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Polls for up to 10 seconds until a node with the tag is composed; waitUntil throws a timeout
     * otherwise.
     */
    private fun waitForTag(tag: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun firstLaunchGateReportsAgreeAndExitAndOpensThePolicy() {
        var agreed = 0
        var exited = 0
        rule.setContent {
            TriptzTheme {
                FirstLaunchPrivacyConsentGate(
                    onAccepted = { agreed++ },
                    onRejected = { exited++ },
                    repository = container.appDocumentRepository,
                )
            }
        }
        // Reject and accept are each reported once per click, so one of each gives the pair (1,
        // 1).
        rule.onNodeWithTag("first-launch-privacy-reject").performClick()
        rule.onNodeWithTag("first-launch-privacy-accept").performClick()
        assertEquals(1 to 1, agreed to exited)

        // The policy's current version comes from the backend and is shown in the sheet.
        rule.onNodeWithTag("first-launch-privacy-link").performClick()
        // The title is shown at once; the WebView appears only after the policy's current version
        // has arrived from the backend.
        rule.onNodeWithTag("first-launch-document-title").assertTextEquals("隐私政策")
        waitForTag("first-launch-document-webview")
        rule.onNodeWithTag("first-launch-document-close").performClick()
        rule.onNodeWithTag("first-launch-document").assertDoesNotExist()
    }

    @Test
    fun policySheetWithoutAVerifiedVersionShowsTheError() {
        rule.setContent {
            // The sheet is composed directly, with nothing loaded before, so it has no verified
            // version and must show the error node rather than a WebView.
            TriptzTheme { AppDocumentWebViewSheet(document = AppDocumentLink.PrivacyPolicy, onDismiss = {}) }
        }
        rule.onNodeWithTag("app-document-error").assertExists()
        rule.onNodeWithTag("app-document-webview").assertDoesNotExist()
    }

    @Test
    fun revisedAgreementIsAcceptedAgainThroughTheGate() {
        // Logs in through the repositories with every required consent revision accepted, so the
        // session starts with nothing outstanding.
        runBlocking {
            val auth = container.authRepository
            val phone = "13900000000"
            auth.sendSmsCode(phone)
            val result = auth.login(phone, backend.lastSmsCode(phone)!!, auth.getRequiredConsents().map { it.revisionId })
            container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        }
        // Revising the policy after login is what makes the gate ask for consent again.
        backend.reviseDocument("privacy-policy", "<h1>隐私政策</h1><p>更新后的版本。</p>")
        var consented = 0
        rule.setContent {
            TriptzTheme { LegalConsentGate(repository = container.appDocumentRepository, onConsent = { consented++ }) }
        }

        // The v2 label comes from the backend, so the wait also proves the revised revision was
        // fetched.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("隐私政策（v2）").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("协议与隐私政策已更新").assertExists()
        // The revised version opens in the sheet (its URL and hash), not the version error.
        rule.onNodeWithText("隐私政策（v2）").performClick()
        waitForTag("legal-consent-webview")
        rule.onNodeWithTag("legal-consent-close").performClick()
        // Without the confirmation checkbox ticked, "同意并继续" does nothing, so onConsent is still
        // uncalled.
        rule.onNodeWithText("同意并继续").performClick()
        assertEquals(0, consented)
        rule.onNodeWithText("我已逐项阅读并同意上述当前版本").performClick()
        rule.onNodeWithText("同意并继续").performClick()

        // After ticking the box the consent is submitted; the gate disappears and the backend no
        // longer requires consent.
        rule.waitUntil(10_000) { consented == 1 }
        rule.onNodeWithTag("legal-consent-gate").assertDoesNotExist()
        assertFalse(runBlocking { container.appDocumentRepository.getConsentStatus() }.requiresConsent)
    }
}
