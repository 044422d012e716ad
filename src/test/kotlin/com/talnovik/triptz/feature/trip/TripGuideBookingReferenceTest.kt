/*
 * Checks that a guide booking linked to a trip opens from the Trips tab and shows its detail.
 * Setup first forces the default time zone to Asia/Shanghai, then starts the BackendStub server
 * and sets the base URL property. The test signs in and creates a trip, a guide booking paid
 * through the first listed provider, and a reference that links the two, all through the
 * repositories. It then navigates by tag and checks the start time shown in local time, plus the
 * status and duration taken from the loaded booking.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.feature.guide.CreateGuideBookingRequest
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.app.MainActivity
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A guide booking kept in a trip's references opens from the Trips tab and loads its detail. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TripGuideBookingReferenceTest {
    /**
     * Saves the JVM's zone and switches to Asia/Shanghai; as the first initializer this runs
     * before the server and the app start, and stop restores the saved zone.
     */
    private val deviceZone = TimeZone.getDefault().also { TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai")) }
    private val backend = BackendStub(log = {}).start().also {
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
        // Restored last so that later tests in the same JVM see the original zone.
        TimeZone.setDefault(deviceZone)
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(tag: String) {
        waitFor(hasTestTag(tag))
        rule.onNodeWithTag(tag, useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun referencedBookingLoadsItsDetail() {
        tap("first-launch-privacy-accept")
        // Taken in the zone the app now uses, so the date written into the booking and the date
        // shown on screen agree.
        val day = LocalDate.now(ZoneId.of("Asia/Shanghai")).plusDays(2)
        val (tripId, referenceId) = runBlocking {
            val phone = "13800000014"
            container.authRepository.sendSmsCode(phone)
            val consents = container.authRepository.getRequiredConsents()
            val result = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
            container.authSessionManager.markLoggedIn(result.accessToken, result.refreshToken, result.user.id)
            val tripId = container.tripRepository.createMyTrip(CreateTravelTripRequest(name = "西湖两日", startDate = "2026-05-18", endDate = "2026-05-19", joinPolicy = 1))
            // Whichever provider the backend lists first; its id, scene and channel type are
            // copied into the booking request.
            val provider = container.paymentRepository.getProviders().first()
            // The booking runs from 01:00 to 03:00 UTC, which gives the 2 小时 checked at the end; a
            // random clientRequestNo makes each request distinct.
            val booking = container.guideRepository.createGuideBooking(
                CreateGuideBookingRequest(
                    guideProfileId = "5a0c1e2b-0000-4000-8000-000000000001", startAtUtc = "${day}T01:00:00Z", endAtUtc = "${day}T03:00:00Z",
                    paylinkProviderConfigId = provider.id, scene = provider.scene, channelType = provider.channelType,
                    clientRequestNo = UUID.randomUUID().toString(), terminal = "android",
                ),
            ).booking
            // Returns the reference id along with the trip id, because the reference row's tag is
            // built from it.
            tripId to container.tripRepository.createMyTripGuideBookingReference(tripId, CreateTravelTripGuideBookingReferenceRequest(booking.id))
        }
        tap("tab-trips")
        tap("trip-card-$tripId")
        // 01:00 UTC plus the eight-hour Asia/Shanghai offset is 09:00 on the same date, which is
        // matched as a substring of the overview text.
        tap("trip-workbench-module-references")
        // The booking starts at 01:00 UTC, which the overview shows in the device's zone.
        waitFor(hasText("$day 09:00", substring = true))
        tap("trip-reference-linked-guide-$referenceId")
        // The reference knows only the guide and number; the status comes from the loaded detail.
        waitFor(hasTestTag("guide-buyer-booking-status") and hasText("待支付"))
        waitFor(hasText("2 小时"))
    }
}
