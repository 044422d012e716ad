/*
 * Signs in through the app container, then walks the Profile tab's settings drawer to the feedback
 * form and checks what BackendStub received. As in the other feature tests, the server and the
 * base URL property are set in field initializers before the activity launches, and both are torn
 * down in @After. Its tap helper takes a matcher, so text labels as well as tags can be tapped.
 */
package com.talnovik.triptz.feature.feedback

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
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
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Feedback from the Profile tab's settings drawer, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    /**
     * Request lines logged by BackendStub; waitForConsentCheck reads them after sign-in.
     */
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
     * Waits in the unmerged tree but clicks in the merged tree, where a tag or text on a child
     * resolves to its clickable parent. Index 0 picks the first node when several match.
     */
    private fun tap(matcher: SemanticsMatcher) {
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(matcher)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun feedbackIsSentOnceItIsLongEnough() {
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
        tap(hasTestTag("profile-settings-feedback"))
        // Selects the feedback category by its label text before the content is typed.
        tap(hasText("体验建议"))
        // Under ten characters the form does not submit.
        rule.onNodeWithTag("feedback-content").performTextInput("地图太慢")
        rule.onNodeWithTag("feedback-submit").assertIsNotEnabled()
        // performTextInput appends, so the content becomes the first fragment followed by this
        // one, which clears the length limit. The assertion below checks the joined string.
        rule.onNodeWithTag("feedback-content").performTextInput("，路线页加载要等好几秒")
        rule.onNodeWithTag("feedback-contact").performTextInput("13800000000")
        tap(hasTestTag("feedback-submit"))
        // Waits until the server has stored a feedback entry, then requires exactly one entry
        // holding the joined text; the contact number is not part of the content.
        rule.waitUntil(10_000) { backend.feedbackContents().isNotEmpty() }
        assertEquals(listOf("地图太慢，路线页加载要等好几秒"), backend.feedbackContents())
    }
}
