/*
 * Runs ProfileScreen directly under a plain compose rule, with an AppContainer built by hand
 * against a BackendStub, and checks that a review photo reaches the backend. The system image
 * picker is replaced by an ActivityResultRegistry that answers every launch with a fixed content
 * Uri. The Robolectric content resolver serves a small PNG for that Uri. Before the UI is shown,
 * the test signs in, creates a guide booking through the repositories, and has the stub mark the
 * booking paid and then completed, so the booking is open for review. The UI steps then open the
 * booking, give four stars, attach the photo and submit. Finally the test checks the attachment
 * file names the backend recorded.
 */
package com.talnovik.triptz.feature.guide

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.feature.profile.PickedImageProvider
import com.talnovik.triptz.feature.profile.ProfileScreen
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.theme.TriptzTheme
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A completed booking reviewed from Profile → 向导预约 with a picked photo, uploaded and sent with the review (alone: the picked image outlives one test). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GuideBookingReviewPhotoTest {
    /**
     * A plain compose rule with no activity; the test supplies the content with setContent and
     * builds its own container.
     */
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    private val backend = BackendStub(log = {}).start()
    /**
     * The order inside run matters: the key store is installed and the base URL property is set
     * before AppContainer is constructed. This initializer comes after backend, so backend.baseUrl
     * is already available.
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

    /**
     * The last path segment, westlake.png, is the name the final assertion expects the backend to
     * have recorded.
     */
    private val pickedImage = Uri.parse("content://${PickedImageProvider.Authority}/westlake.png")

    /** The system picker's answer: [pickedImage]. */
    private val pickerRegistry = object : ActivityResultRegistry() {
        // Every launch is answered synchronously with pickedImage, whatever the contract or input,
        // so no picker UI ever appears. This works only while the screen's picker contract returns
        // a Uri.
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, pickedImage)
        }
    }

    /** Signs in and books two hours with 林向导, then the stand-in marks it paid and completed; returns the booking number. */
    private fun completedBooking(): String = runBlocking {
        val phone = "13800000002"
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val login = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(login.accessToken, login.refreshToken, login.user.id)
        // Two days ahead in Shanghai time. 01:00–03:00Z is 09:00–11:00 local, two billable hours.
        val day = LocalDate.now(ZoneId.of("Asia/Shanghai")).plusDays(2)
        // first() throws if the stub offers no payment providers.
        val provider = container.paymentRepository.getProviders().first()
        container.guideRepository.createGuideBooking(
            CreateGuideBookingRequest(
                guideProfileId = "5a0c1e2b-0000-4000-8000-000000000001",
                startAtUtc = "${day}T01:00:00Z",
                endAtUtc = "${day}T03:00:00Z",
                paylinkProviderConfigId = provider.id,
                scene = provider.scene,
                channelType = provider.channelType,
                clientRequestNo = UUID.randomUUID().toString(),
                terminal = "android",
            ),
        ).booking.bookingNo.also {
            // Marked paid first, then completed, so the booking moves through the same states a
            // real one would before it can be reviewed.
            backend.markGuideBookingPaid(it)
            backend.completeGuideBooking(it)
        }
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun pickedPhotoIsUploadedAndSentWithTheReview() {
        // Registers PickedImageProvider under its authority so that URIs built on
        // PickedImageProvider.Authority resolve in Robolectric.
        Robolectric.setupContentProvider(PickedImageProvider::class.java, PickedImageProvider.Authority)
        // A 4×4 ARGB bitmap compressed to PNG provides real image bytes for the upload.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // From here on, opening pickedImage through the shadowed content resolver returns these
        // PNG bytes.
        shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver).registerInputStream(pickedImage, ByteArrayInputStream(png.toByteArray()))
        // The booking must exist and be completed before setContent, so the bookings list loads it
        // the first time it is opened.
        val bookingNo = completedBooking()
        rule.setContent {
            val pickerOwner = object : ActivityResultRegistryOwner {
                override val activityResultRegistry = pickerRegistry
            }
            // Overriding LocalActivityResultRegistryOwner makes every launcher registered inside
            // ProfileScreen go through pickerRegistry.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerOwner) {
                TriptzTheme {
                    with(container) {
                        // Arguments are passed by position, so they must follow ProfileScreen's
                        // parameter order exactly.
                        ProfileScreen(
                            appDocumentRepository, profileRepository, membershipRepository, messageRepository, orderRepository,
                            paymentRepository, regionRepository, routeRepository, feedbackRepository, safetyRepository, null,
                            contentRepository, homeRepository, tripRepository, guideRepository, imRepository, null, 0L, {}, true,
                            {}, {}, { _, _ -> }, {}, {}, {}, 0.dp, {},
                        )
                    }
                }
            }
        }
        tap("profile-shortcut-guide-bookings")
        tap("guide-buyer-booking-$bookingNo")
        tap("guide-buyer-booking-review")
        tap("guide-buyer-review-star-4")
        // The tap launches the picker; the fake registry answers at once, so the next line only
        // waits for the screen to show one selected photo.
        tap("guide-buyer-review-photo")
        waitFor(hasText("已选 1 张照片，继续添加"))
        tap("guide-buyer-review-submit")
        // The tag for a submitted review appears only after the submit has finished.
        waitFor(hasTestTag("guide-buyer-booking-review-submitted"))
        assertEquals(listOf("westlake.png"), backend.guideReviewAttachmentNames(bookingNo))
    }
}
