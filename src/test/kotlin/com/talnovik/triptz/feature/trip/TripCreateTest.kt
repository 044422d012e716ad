/*
 * Creates trips through the running app's form under Robolectric and checks them through the trip
 * repository. The first trip comes from the publish overlay with a cover image and a budget. The
 * second comes from the Trips tab, where the new trip opens on its workbench and the members
 * module shows its share code. The cover picker's result is supplied through Robolectric's
 * activity shadow. TripCreateTagRulesTest calls validateTripTags directly: null means the tags
 * pass, and a message string means they do not.
 */
package com.talnovik.triptz.feature.trip

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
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
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Creating a trip from the publish overlay's trip target, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TripCreateTest {
    /**
     * Request lines logged by BackendStub, read by waitForConsentCheck after sign-in.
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

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag, useUnmergedTree = true).performClick()
    }

    @Test
    fun tripWithCoverIsCreatedOnTheBackend() {
        tap("first-launch-privacy-accept")
        runBlocking {
            val phone = "13800000000"
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
        }
        rule.waitForConsentCheck(requests)
        tap("tab-publish")
        tap("publish-trip-action")
        waitFor(hasTestTag("trip-create-name"))

        // The cover comes back from the system image picker.
        tap("trip-create-cover")
        rule.waitForIdle()
        // Started activities are pulled one by one until the ACTION_OPEN_DOCUMENT intent turns up.
        // first throws if the sequence runs out, which happens when the shadow returns null.
        val picker = generateSequence { shadowOf(rule.activity).nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
        // A three-byte temp file is returned as the picked image through its file URI, and the
        // form must then show the cover preview.
        val image = File.createTempFile("cover", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        waitFor(hasTestTag("trip-create-cover-preview"))

        // Saving waits for a title, then asks for a budget.
        rule.onNodeWithTag("trip-create-submit").assertIsNotEnabled()
        rule.onNodeWithTag("trip-create-name").performTextInput("川西小环线")
        // Submitting with a title but no budget shows the budget message instead of creating the
        // trip.
        tap("trip-create-submit")
        waitFor(hasText("请输入有效预算"))
        rule.onNodeWithTag("trip-create-budget").performTextInput("3000")

        tap("trip-create-submit")
        // The form closing marks the create request as finished.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("trip-create-name")).fetchSemanticsNodes().isEmpty() }
        val trip = runBlocking { container.tripRepository.getMyTrips(forceRefresh = true) }.items.single()
        assertEquals("川西小环线", trip.name)
        // totalBudget is nullable; the typed 3000 must come back as 3000.0, compared with zero
        // tolerance. A non-null coverFileId shows the cover reached the backend.
        assertEquals(3000.0, trip.totalBudget!!, 0.0)
        assertNotNull(trip.coverFileId)

        // Created from the Trips tab, the trip opens on its workbench; members opened from there get
        // the trip as the workbench loaded it, share code included.
        tap("tab-trips")
        tap("trip-list-create")
        waitFor(hasTestTag("trip-create-name"))
        rule.onNodeWithTag("trip-create-name").performTextInput("稻城亚丁")
        rule.onNodeWithTag("trip-create-budget").performTextInput("2000")
        tap("trip-create-submit")
        waitFor(hasTestTag("trip-workbench-summary"))
        // Picked by name, because the first trip now exists as well.
        val second = runBlocking { container.tripRepository.getMyTrips(forceRefresh = true) }.items.single { it.name == "稻城亚丁" }
        // The members module is opened with a semantics click on its unmerged node. The share code
        // it shows must match the one the backend holds for the second trip.
        rule.onNodeWithTag("trip-workbench-module-members", useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("分享码 ${second.shareCode}"))
    }
}

/** The trip form's tag limits: at most 5 tags of up to 6 characters. */
class TripCreateTagRulesTest {
    @Test
    fun tagRules() {
        // Two tags pass, the second of them six characters long. Six tags break the count limit,
        // and a single seven-character tag breaks the length limit.
        assertNull(validateTripTags(listOf("徒步", "六个字的标签")))
        assertEquals("最多添加 5 个标签", validateTripTags(List(6) { "标签$it" }))
        assertEquals("单个标签不能超过 6 个字", validateTripTags(listOf("七个字的长标签")))
    }
}
