package com.talnovik.triptz.feature.guide

import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.di.AppContainer
import com.talnovik.triptz.stubs.backend.BackendStub
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import com.talnovik.triptz.ui.theme.TriptzTheme
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The guide centre's provider bookings (GuideApplicationFlow → GuideCenterFlow) over the app's repository. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GuideCenterTest {
    private val backend = BackendStub(log = {}).start()
    private val container = run {
        AndroidKeyStoreStandIn.install()
        System.setProperty(AppContainer.ApiBaseUrlProperty, backend.baseUrl)
        AppContainer(ApplicationProvider.getApplicationContext())
    }

    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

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

    private fun signIn(phone: String) = runBlocking {
        container.authRepository.sendSmsCode(phone)
        val consents = container.authRepository.getRequiredConsents()
        val login = container.authRepository.login(phone, backend.lastSmsCode(phone)!!, consents.map { it.revisionId })
        container.authSessionManager.markLoggedIn(login.accessToken, login.refreshToken, login.user.id)
    }

    /** The guide's account: an application with its papers, approved as 林向导 by the platform. */
    private fun approvedGuide(phone: String) = runBlocking {
        signIn(phone)
        val repo = container.guideRepository
        val identity = repo.uploadMyGuideAsset("application-identity-document", "id.jpg", "image/jpeg", byteArrayOf(1), null)
        val record = repo.uploadMyGuideAsset("application-criminal-record-document", "record.pdf", "application/pdf", byteArrayOf(1), null)
        repo.applyGuide(
            ApplyGuideRequest(
                displayName = "林向导", bio = "西湖讲解", contactPhone = phone, serviceRegionCodes = listOf("330106"),
                languageCodes = listOf("mandarin"), identityDocumentFileIds = listOf(identity.fileId),
                criminalRecordDocumentFileIds = listOf(record.fileId), deferServiceSetup = true,
            ),
        )
        backend.approveGuideApplication(phone, "lin-westlake")
    }

    /** A buyer books two hours with 林向导 and pays; returns the booking id. */
    private fun paidBooking(phone: String): String = runBlocking {
        signIn(phone)
        val day = LocalDate.now(ZoneId.of("Asia/Shanghai")).plusDays(2)
        val guide = container.guideRepository.getOpenGuideDetail("lin-westlake")
        val provider = container.paymentRepository.getProviders().first()
        val booking = container.guideRepository.createGuideBooking(
            CreateGuideBookingRequest(
                guideProfileId = guide.id, startAtUtc = "${day}T01:00:00Z", endAtUtc = "${day}T03:00:00Z",
                paylinkProviderConfigId = provider.id, scene = provider.scene, channelType = provider.channelType,
                clientRequestNo = UUID.randomUUID().toString(), terminal = "android",
            ),
        ).booking
        backend.markGuideBookingPaid(booking.bookingNo)
        booking.id
    }

    @Test
    fun guideAcceptsAndStartsABookingTheBuyerSeesIt() {
        val bookingId = paidBooking("13800000011")
        approvedGuide("13800000012")
        val destination = mutableStateOf<GuideApplicationDestination?>(GuideApplicationDestination.Center(GuideCenterDestination.Bookings))
        val openedChat = mutableStateOf<String?>(null)
        rule.setContent {
            TriptzTheme {
                destination.value?.let {
                    GuideApplicationFlow(container.guideRepository, container.regionRepository, it, onOpenChat = { id -> openedChat.value = id }) { next -> destination.value = next }
                }
            }
        }
        waitFor(hasText("共 1 单"))
        tap("guide-center-booking-GB000001")
        waitFor(hasText("待接单"))
        tap("guide-center-booking-detail-accept")
        waitFor(hasText("已确认接单"))
        tap("guide-center-booking-detail-start")
        waitFor(hasText("服务已开始"))
        // The booking's chat opens in the message centre, where the guide is a member.
        tap("guide-center-booking-detail-chat")
        tap("guide-conversation-open-chat")
        assertEquals("im-booking-GB000001", openedChat.value)
        assertEquals(listOf("im-booking-GB000001"), runBlocking { container.imRepository.getMyImConversations() }.items.map { it.id }.filter { it.startsWith("im-booking") })

        signIn("13800000011")
        val seen = runBlocking { container.guideRepository.getMyGuideBooking(bookingId) }
        assertEquals(1, seen.confirmationStatus)
        assertEquals(3, seen.status)
    }

    @Test
    fun rejectNeedsAReasonAndRefundsTheBuyer() {
        val bookingId = paidBooking("13800000013")
        approvedGuide("13800000014")
        val booking = runBlocking { container.guideRepository.getMyGuideProviderBooking(bookingId) }
        rule.setContent {
            TriptzTheme {
                GuideCenterFlow(container.guideRepository, container.regionRepository, GuideCenterDestination.BookingDetail(booking.toGuideCenterBookingPreview())) {}
            }
        }
        tap("guide-center-booking-detail-reject")
        tap("guide-center-booking-reject-confirm")
        waitFor(hasText("请填写拒绝原因"))
        // A booking that was not accepted cannot be started.
        val error = runCatching { runBlocking { container.guideRepository.startMyGuideProviderService(bookingId) } }.exceptionOrNull()
        assertNotNull(error)
        runBlocking { container.guideRepository.rejectMyGuideProviderBooking(bookingId, "时间冲突") }
        signIn("13800000013")
        val seen = runBlocking { container.guideRepository.getMyGuideBooking(bookingId) }
        assertEquals(6, seen.status)
        assertEquals(seen.paidAmount, seen.refundedAmount, 0.0)
    }
}

/** The month grid's day status from the guide's weekly and one-date rules. */
class GuideCalendarRulesTest {
    private fun rule(id: String, scope: Int, action: Int, priority: Int, mask: Int? = null, date: String? = null) =
        GuideAvailabilityRule(id = id, ruleScope = scope, action = action, date = date, weekdayMask = mask, startHour = 9, endHour = 18, priority = priority)

    @Test
    fun higherPriorityDateRuleBlocksAWeeklyOpenDay() {
        val monday = LocalDate.of(2026, 12, 7)
        val rules = listOf(rule("weekly", 1, 1, 1, mask = 1), rule("holiday", 2, 2, 5, date = "2026-12-14"))
        val month = buildGuideCalendarMonth(YearMonth.of(2026, 12), monday, monday, rules)
        val status = month.days.associate { it.date to it.status }
        assertEquals(GuideCalendarDayStatus.Available, status[monday])
        assertEquals(GuideCalendarDayStatus.Blocked, status[monday.plusWeeks(1)])
        assertEquals(GuideCalendarDayStatus.Empty, status[monday.plusDays(1)])
        assertEquals(listOf("weekly"), month.selectedRules.map { it.id })
        assertEquals(
            setOf(GuideCenterEditorFieldKeys.CalendarWeekdayMask, GuideCenterEditorFieldKeys.CalendarEndHour),
            validateGuideCalendarEditorForm(GuideCalendarEditorValidationInput("1", "0", "9", "9", "1")).fieldErrors.keys,
        )
    }
}
