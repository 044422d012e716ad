/*
 * Drives the running MainActivity under Robolectric to write and publish a post from the publish
 * overlay, then checks that post twice: through the content repository, and by opening it from the
 * Profile tab. Each test instance starts a BackendStub and points the app at it through a system
 * property before the Compose rule launches the activity. The @After step closes the server and
 * clears the property. Sign-in skips the login UI and goes straight through the app container's
 * auth repository and session manager, once the first-launch privacy notice is accepted. The
 * waitFor and tap helpers poll the semantics tree, so each step waits for recomposition and
 * network results instead of assuming the screen is already updated.
 */
package com.talnovik.triptz.feature.content

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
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
import org.robolectric.Shadows.shadowOf

/** Writing a post from the publish overlay's content target and opening it from my contents, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ContentCreateTest {
    /**
     * Collects each request line that BackendStub reports; waitForConsentCheck reads it to see
     * when the app's post-login consent check has reached the server. It is a copy-on-write list,
     * so additions from the stub's callback and reads from the test thread can overlap.
     */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Started in a field initializer so that the server, the key store replacement and the base
     * URL property all exist before the rule launches MainActivity and the app builds its
     * container.
     */
    private val backend = BackendStub(log = { requests += it }).start().also {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, it.baseUrl)
    }

    /**
     * Every UI step below is followed by a waitUntil poll rather than a direct assertion, because
     * work on the rule's effect dispatcher is not run eagerly.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * A getter rather than a stored value, since rule.activity is only available once the rule has
     * launched the activity.
     */
    private val container get() = (rule.activity.application as TriptzApplication).getAppContainer()

    /**
     * Clearing the property after closing the server keeps a later test from reading a base URL
     * whose server is gone.
     */
    @After
    fun stop() {
        backend.close()
        System.clearProperty(AppContainer.ApiBaseUrlProperty)
    }

    /**
     * Polls for up to 10 seconds until at least one node matches in the unmerged tree, so tags on
     * children merged into a clickable parent still count; waitUntil throws on timeout.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Sends the OnClick semantics action instead of injecting a touch; onNodeWithTag fails if more
     * than one node carries the tag.
     */
    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun publishedPostIsFoundInMyContentsAndOpens() {
        // The privacy notice must be accepted before anything else. The session is then built from
        // repository calls: the SMS code is the one BackendStub recorded for the phone, and every
        // required consent revision is accepted.
        tap("first-launch-privacy-accept")
        runBlocking {
            val phone = "13800000000"
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        }
        // Waits for the consent check that follows markLoggedIn before touching the tabs.
        rule.waitForConsentCheck(requests)
        tap("tab-publish")
        tap("publish-content-action")
        waitFor(hasTestTag("content-create-title"))

        // Four picked images all show, each with its remove control; removing them leaves none.
        tap("content-create-add-image")
        // Four URIs are packed into one ClipData, the shape of a multi-select result, and the
        // picker intent the app started is answered with it.
        val activity = shadowOf(rule.activity)
        val picked = ClipData.newRawUri(null, Uri.parse("content://picked/0.png"))
        (1..3).forEach { picked.addItem(ClipData.Item(Uri.parse("content://picked/$it.png"))) }
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        waitFor(hasTestTag("content-create-image-remove-3"))
        // Removing index 0 four times works because the remaining images shift down after each
        // removal. Once all are gone, the add-image placeholder text shows again.
        repeat(4) { tap("content-create-image-remove-0") }
        waitFor(hasText("添加图片"))

        // Publishing waits for both a title and a body.
        rule.onNodeWithTag("content-create-title").performTextInput("灵隐寺的清晨")
        // With only the title filled in, publishing is still disabled.
        rule.onNodeWithTag("content-create-publish").assertIsNotEnabled()
        rule.onNodeWithTag("content-create-body").performTextInput("七点进寺，香客还少，飞来峰的石刻看得很清楚。")
        tap("content-create-category")
        tap("content-create-option-category-travelogue")
        rule.onNodeWithTag("content-create-publish").performClick()

        // Publishing closes the create screen, so its disappearance marks the request as finished.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("content-create-screen")).fetchSemanticsNodes().isEmpty() }
        // forceRefresh makes the repository read the backend's list. Exactly one post is expected,
        // titled as entered and with status 2.
        val mine = runBlocking { container.contentRepository.getMyCmsContents(forceRefresh = true) }.items
        assertEquals(listOf("灵隐寺的清晨"), mine.map { it.title })
        assertEquals(2, mine.single().status)

        // Opened from Profile › 内容 › 我的, the detail comes from the owner's view call, with the post's category.
        tap("tab-profile")
        tap("profile-tab-content")
        tap("profile-subtab-mine")
        waitFor(hasText("灵隐寺的清晨"))
        // More than one node may carry the title text, so the first one is clicked.
        rule.onAllNodes(hasText("灵隐寺的清晨"))[0].performSemanticsAction(SemanticsActions.OnClick)
        // A cached owner detail appearing for the post's id shows that the owner's detail call
        // ran. The public detail screen must then show the travelogue category label.
        rule.waitUntil(10_000) { container.contentRepository.peekMyCmsContentDetail(mine.single().id) != null }
        waitFor(hasAnyAncestor(hasTestTag("public-content-detail")) and hasText("游记", substring = true))
    }
}
