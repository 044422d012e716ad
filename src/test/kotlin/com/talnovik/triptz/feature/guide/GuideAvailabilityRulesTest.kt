/*
 * Unit tests for pure date and quantity helpers; none of them touch the UI or the backend. The
 * month range is checked as six weeks that start on the Sunday before the first of the month,
 * shown in Asia/Shanghai time. A free span of UTC hourly slots is turned into continuous windows,
 * and a booking window is chosen from those windows given a preferred start. Package quantities
 * step between a minimum and a maximum, and typed input is snapped onto the step grid.
 */
package com.talnovik.triptz.feature.guide

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The availability calendar and booking-window rules the detail and the composer rest on. */
class GuideAvailabilityRulesTest {
    /**
     * Shanghai is UTC+8, so the slots at 01:00–04:00 UTC below fall at 09:00–12:00 local on the
     * same date, 2026-05-03.
     */
    private val zone = ZoneId.of("Asia/Shanghai")

    /**
     * Hours are two-digit strings spliced into fixed UTC timestamps on 2026-05-03; for example,
     * slot("01", "04") spans 01:00–04:00Z.
     */
    private fun slot(start: String, end: String, available: Boolean = true) =
        GuideOpenAvailabilitySlot("2026-05-03T${start}:00:00Z", "2026-05-03T${end}:00:00Z", available)

    @Test
    fun monthRangeCoversSixWeeksFromTheSundayBeforeTheFirst() {
        // May 1 2026 is a Friday, so the range starts on Sunday 26 April. It ends 42 days later,
        // on 7 June.
        val range = buildGuideOpenAvailabilityMonthRange(YearMonth.of(2026, 5), zone)
        val start = Instant.parse(range.startAtUtc).atZone(zone).toLocalDate()
        assertEquals(DayOfWeek.SUNDAY, start.dayOfWeek)
        assertEquals(LocalDate.of(2026, 4, 26), start)
        assertEquals(start.plusDays(42), Instant.parse(range.endAtUtc).atZone(zone).toLocalDate())
    }

    @Test
    fun continuousWindowsSpanMinToMaxHoursAndStopAtATakenGap() {
        val free = listOf(slot("01", "04"))
        val windows = free.toGuideContinuousAvailabilityPreviews(zone, minHourCount = 2, maxHourCount = 3)
        // The three free hours 01–04 give windows of 2h from 01, 3h from 01 and 2h from 02. A
        // window from 03 would be only 1h, below the minimum of 2, hence [2, 3, 2].
        assertEquals(listOf(2, 3, 2), windows.map { it.billableSlotStartAtUtcList.size })

        // A taken hour in between on the same day is not bridged.
        val broken = listOf(slot("01", "02"), slot("02", "03", available = false), slot("03", "04"))
        // With a fixed length of 2, every candidate window would cross the taken 02–03 hour, so
        // the list is empty.
        assertEquals(emptyList<GuideAvailabilityPreview>(), broken.toGuideContinuousAvailabilityPreviews(zone, 2, 2))
    }

    @Test
    fun preferredWindowIsKeptWhenFreeElseTheEarliestFromToday() {
        val windows = listOf(slot("01", "04")).toGuideContinuousAvailabilityPreviews(zone, 2, 3)
        val today = LocalDate.of(2026, 5, 3)
        // A start at 02:00Z for two hours matches a free window, so it is returned as is, ending
        // at 04:00Z.
        val preferred = windows.selectGuideBookingWindowFromToday(zone, today, "2026-05-03T02:00:00Z", 2)
        assertEquals(GuideBookingWindow("2026-05-03T02:00:00Z", "2026-05-03T04:00:00Z", 2), preferred)
        // Nothing is free at 09:00Z, so the earliest window on or after today is used, starting at
        // 01:00Z.
        val fallback = windows.selectGuideBookingWindowFromToday(zone, today, "2026-05-03T09:00:00Z", 2)
        assertEquals("2026-05-03T01:00:00Z", fallback?.startAtUtc)
        // If today is May 4, every window lies in the past, so nothing is selected and the result
        // is null.
        assertNull(windows.selectGuideBookingWindowFromToday(zone, today.plusDays(1)))
    }

    @Test
    fun packageQuantityStepsWithinItsLimitsAndDropsToZeroBelowTheMinimum() {
        // Increasing from 0 jumps straight to the minimum of 2, not to 1.
        assertEquals(2.0, nextGuidePackageQuantity(0.0, min = 2.0, max = 4.0, step = 1.0, increase = true), 0.0)
        // At the maximum of 4, a further increase keeps the value at 4.
        assertEquals(4.0, nextGuidePackageQuantity(4.0, min = 2.0, max = 4.0, step = 1.0, increase = true), 0.0)
        // Decreasing from the minimum drops to 0 rather than to 1, which is below the minimum.
        assertEquals(0.0, nextGuidePackageQuantity(2.0, min = 2.0, max = 4.0, step = 1.0, increase = false), 0.0)
        // With a step of 0.5, the input 2.7 is snapped to 2.5.
        assertEquals(2.5, normalizeGuidePackageQuantityInput("2.7", min = 1.0, max = 4.0, step = 0.5), 0.0)
    }
}
