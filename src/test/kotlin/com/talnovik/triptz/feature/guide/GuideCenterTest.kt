/*
 * Drives the guide centre's provider bookings on top of GuideCenterScreenSetup, and checks the
 * buyer's view through the repository afterwards. The first test walks the list, then accept,
 * start and the booking chat. The second opens the detail directly and checks the reject reason
 * and the refund. In both, the buyer books first and the guide signs in second, because the centre
 * loads the current user's provider bookings. The buyer signs in again at the end to read back the
 * buyer's copy. GuideCalendarRulesTest checks the month grid builder and the calendar editor's
 * validation without any UI.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import com.talnovik.triptz.ui.theme.TriptzTheme
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The guide centre's provider bookings (GuideApplicationFlow → GuideCenterFlow) over the app's repository. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GuideCenterTest : GuideCenterScreenSetup() {
    @Test
    fun guideAcceptsAndStartsABookingTheBuyerSeesIt() {
        // The buyer's booking id is kept for the read-back at the end.
        val bookingId = paidBooking("13800000011").id
        approvedGuide("13800000012")
        // Starts straight on the bookings list, not on the centre's home.
        val destination = mutableStateOf<GuideApplicationDestination?>(GuideApplicationDestination.Center(GuideCenterDestination.Bookings))
        // Records the conversation id the flow hands to onOpenChat.
        val openedChat = mutableStateOf<String?>(null)
        rule.setContent {
            TriptzTheme {
                destination.value?.let {
                    GuideApplicationFlow(container.guideRepository, container.regionRepository, it, onOpenChat = { id -> openedChat.value = id }) { next -> destination.value = next }
                }
            }
        }
        // A count of 1 shows that the list loaded the single booking made above.
        waitFor(hasText("共 1 单"))
        // The row tag carries the booking number. This fresh backend holds only the one booking
        // just made.
        tap("guide-center-booking-GB000001")
        // Each status text is awaited before the next tap, so the previous backend call has
        // finished before the next action depends on it.
        waitFor(hasText("待接单"))
        tap("guide-center-booking-detail-accept")
        waitFor(hasText("已确认接单"))
        tap("guide-center-booking-detail-start")
        waitFor(hasText("服务已开始"))
        // The booking's chat opens in the message centre, where the guide is a member.
        tap("guide-center-booking-detail-chat")
        tap("guide-conversation-open-chat")
        // The chat button passes the booking's conversation id out through onOpenChat.
        assertEquals("im-booking-GB000001", openedChat.value)
        // Filtering to ids with the im-booking prefix ignores other conversation kinds. The guide
        // is a member of exactly that one booking chat.
        assertEquals(listOf("im-booking-GB000001"), runBlocking { container.imRepository.getMyImConversations() }.items.map { it.id }.filter { it.startsWith("im-booking") })

        // Switches the session back to the buyer, so the read-back goes through the buyer's
        // endpoint.
        signIn("13800000011")
        val seen = runBlocking { container.guideRepository.getMyGuideBooking(bookingId) }
        // The guide's accept and start show up in the buyer's copy as confirmation status 1 and
        // status 3.
        assertEquals(1, seen.confirmationStatus)
        assertEquals(3, seen.status)
    }

    @Test
    fun rejectNeedsAReasonAndRefundsTheBuyer() {
        val bookingId = paidBooking("13800000013").id
        approvedGuide("13800000014")
        // Loaded as a provider booking while the guide is signed in, then turned into a preview so
        // the flow can open on its detail.
        val booking = runBlocking { container.guideRepository.getMyGuideProviderBooking(bookingId) }
        rule.setContent {
            TriptzTheme {
                // The navigation callback does nothing, so the screen stays on the detail after
                // every action.
                GuideCenterFlow(container.guideRepository, container.regionRepository, GuideCenterDestination.BookingDetail(booking.toGuideCenterBookingPreview())) {}
            }
        }
        tap("guide-center-booking-detail-reject")
        tap("guide-center-booking-reject-confirm")
        // Confirming with no reason entered shows this validation message.
        waitFor(hasText("请填写拒绝原因"))
        // A booking that was not accepted cannot be started.
        val error = runCatching { runBlocking { container.guideRepository.startMyGuideProviderService(bookingId) } }.exceptionOrNull()
        assertNotNull(error)
        // The rejection goes through the repository with a reason, because the UI path above
        // stopped at validation.
        runBlocking { container.guideRepository.rejectMyGuideProviderBooking(bookingId, "时间冲突") }
        signIn("13800000013")
        val seen = runBlocking { container.guideRepository.getMyGuideBooking(bookingId) }
        assertEquals(6, seen.status)
        // The refund must equal the paid amount exactly, with a delta of 0.0.
        assertEquals(seen.paidAmount, seen.refundedAmount, 0.0)
    }
}

/** The month grid's day status from the guide's weekly and one-date rules. */
class GuideCalendarRulesTest {
    /**
     * Every rule covers hours 9 to 18. Scope and action are passed as raw codes.
     */
    private fun rule(id: String, scope: Int, action: Int, priority: Int, mask: Int? = null, date: String? = null) =
        GuideAvailabilityRule(id = id, ruleScope = scope, action = action, date = date, weekdayMask = mask, startHour = 9, endHour = 18, priority = priority)

    @Test
    fun higherPriorityDateRuleBlocksAWeeklyOpenDay() {
        val monday = LocalDate.of(2026, 12, 7)
        // The weekly rule (mask 1, priority 1) opens Mondays. The one-date rule (priority 5) falls
        // on the following Monday and has the higher priority.
        val rules = listOf(rule("weekly", 1, 1, 1, mask = 1), rule("holiday", 2, 2, 5, date = "2026-12-14"))
        val month = buildGuideCalendarMonth(YearMonth.of(2026, 12), monday, monday, rules)
        val status = month.days.associate { it.date to it.status }
        assertEquals(GuideCalendarDayStatus.Available, status[monday])
        // The higher-priority date rule wins on the later Monday. On the Tuesday no rule applies,
        // so the day is Empty.
        assertEquals(GuideCalendarDayStatus.Blocked, status[monday.plusWeeks(1)])
        assertEquals(GuideCalendarDayStatus.Empty, status[monday.plusDays(1)])
        // Only rules that fall on the selected day are listed, so the date rule a week later is
        // left out.
        assertEquals(listOf("weekly"), month.selectedRules.map { it.id })
        // Of the five raw string fields, only the weekday mask and the end hour are flagged.
        assertEquals(
            setOf(GuideCenterEditorFieldKeys.CalendarWeekdayMask, GuideCenterEditorFieldKeys.CalendarEndHour),
            validateGuideCalendarEditorForm(GuideCalendarEditorValidationInput("1", "0", "9", "9", "1")).fieldErrors.keys,
        )
    }
}
