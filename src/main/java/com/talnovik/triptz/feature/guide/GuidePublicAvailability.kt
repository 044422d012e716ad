/*
 * Turns a guide's open availability slots into query ranges, a six-week month calendar and
 * bookable hour windows. Query ranges are local-midnight instants in a zone, sent as ISO UTC
 * strings. Returned slots are grouped by their start's local date in zoneId. For booking, each
 * slot is cut into one-hour pieces and billable pieces are chained into windows between a minimum
 * and maximum count, crossing gaps only as canBridgeGuideAvailabilityGap allows. Preview lists are
 * then kept from today onward, and one becomes the booking window, matched against a preferred
 * start and duration when given.
 */
package com.talnovik.triptz.feature.guide

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * One piece of a slot, at most one hour long, carrying the source slot's billable and selectable
 * flags unchanged.
 */
internal data class ParsedAvailabilitySlot(
    val start: Instant,
    val end: Instant,
    val isBillable: Boolean,
    val isSelectable: Boolean,
)

internal fun buildGuideOpenAvailabilityRange(
    zoneId: ZoneId = ZoneId.of("Asia/Shanghai"),
    now: Instant = Instant.now(),
    days: Long = 30,
): GuideOpenAvailabilityRange {
    /**
     * Truncates now to local midnight, so the range starts at the beginning of today even late in
     * the day; with days = 30 it ends, exclusive, at midnight 30 local days later.
     */
    val today = ZonedDateTime.ofInstant(now, zoneId)
        .toLocalDate()
        .atStartOfDay(zoneId)
    return GuideOpenAvailabilityRange(
        startAtUtc = today.toInstant().toString(),
        endAtUtc = today.plusDays(days).toInstant().toString(),
    )
}

internal fun buildGuideOpenAvailabilityMonthRange(
    yearMonth: YearMonth,
    zoneId: ZoneId = ZoneId.of("Asia/Shanghai"),
): GuideOpenAvailabilityRange {
    val firstDayOfMonth = yearMonth.atDay(1)
    // The visible grid starts on the Sunday on or before the 1st and spans six weeks.
    val firstVisibleDate = firstDayOfMonth.minusDays((firstDayOfMonth.dayOfWeek.value % 7).toLong())
    // 42 cells are six rows of seven, exclusive end. A 31-day month starting on Saturday needs 6 +
    // 31 = 37 cells, so every month fits.
    val visibleEndExclusive = firstVisibleDate.plusDays(42)
    return GuideOpenAvailabilityRange(
        startAtUtc = firstVisibleDate.atStartOfDay(zoneId).toInstant().toString(),
        endAtUtc = visibleEndExclusive.atStartOfDay(zoneId).toInstant().toString(),
    )
}

internal fun buildGuidePublicAvailabilityCalendar(
    slots: List<GuideOpenAvailabilitySlot>,
    zoneId: ZoneId,
    today: LocalDate,
    selectedDate: LocalDate,
): GuidePublicAvailabilityCalendar {
    val currentMonth = YearMonth.from(selectedDate)
    val firstDayOfMonth = currentMonth.atDay(1)
    // Must match the grid in buildGuideOpenAvailabilityMonthRange so that slots fetched for that
    // range cover every cell built here.
    val firstVisibleDate = firstDayOfMonth.minusDays((firstDayOfMonth.dayOfWeek.value % 7).toLong())
    // A day is marked only by the local start date of a billable slot, so a slot running past
    // midnight marks its first day only; slots whose start cannot be parsed are dropped.
    val datesWithAvailableSlots = slots
        .filter { it.isBillable }
        .mapNotNull { it.localDateOrNull(zoneId) }
        .toSet()

    val days = List(42) { index ->
        val date = firstVisibleDate.plusDays(index.toLong())
        GuidePublicAvailabilityDay(
            date = date,
            dayOfMonth = date.dayOfMonth,
            isCurrentMonth = YearMonth.from(date) == currentMonth,
            isToday = date == today,
            isSelected = date == selectedDate,
            hasAvailableSlots = date in datesWithAvailableSlots,
        )
    }
    // Only billable slots starting on selectedDate are listed, in the order of the input list.
    val selectedDatePreviews = slots
        .filter { it.isBillable && it.localDateOrNull(zoneId) == selectedDate }
        .map { it.toGuideAvailabilityPreview(zoneId) }

    return GuidePublicAvailabilityCalendar(
        title = "${currentMonth.year}年${currentMonth.monthValue}月",
        days = days,
        selectedDate = selectedDate,
        selectedSlots = selectedDatePreviews,
    )
}

internal fun GuideOpenAvailabilitySlot.toGuideAvailabilityPreview(
    zoneId: ZoneId,
): GuideAvailabilityPreview {
    // Unlike localDateOrNull, a malformed timestamp here makes Instant.parse throw.
    val start = Instant.parse(startAtUtc)
    val end = Instant.parse(endAtUtc)
    val startAtTokyo = ZonedDateTime.ofInstant(start, zoneId)
    val endAtTokyo = ZonedDateTime.ofInstant(end, zoneId)
    // Whole hours, truncated, never below 1: a 90-minute slot and a 30-minute slot both read as 1
    // hour.
    val durationHours = Duration.between(startAtTokyo, endAtTokyo).toHours().coerceAtLeast(1)
    val bookableSlotStartAtUtcList = if (isBillable) {
        // One entry per hour from start while it is before end: 09:00–11:30 yields 09:00, 10:00
        // and 11:00, so a partial last hour still counts.
        generateSequence(start) { current ->
            current.plusSeconds(60L * 60).takeIf { next -> next < end }
        }.map { it.toString() }.toList()
    } else {
        emptyList()
    }
    return GuideAvailabilityPreview(
        id = startAtUtc,
        dateText = "${startAtTokyo.monthValue}月${startAtTokyo.dayOfMonth}日",
        timeText = startAtTokyo.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm")),
        durationText = "${durationHours}小时",
        stateText = if (isAvailable) "可直接报价" else "当前不可约",
        startAtUtc = startAtUtc,
        endAtUtc = endAtUtc,
        billableSlotStartAtUtcList = bookableSlotStartAtUtcList,
        isSelectable = isSelectable,
        isBillable = isBillable,
    )
}

/**
 * With max equal to min, only windows of exactly minHourCount pieces are produced.
 */
internal fun List<GuideOpenAvailabilitySlot>.toGuideAvailabilityPreviews(
    zoneId: ZoneId,
    minHourCount: Int,
): List<GuideAvailabilityPreview> = toGuideContinuousAvailabilityPreviews(
    zoneId = zoneId,
    minHourCount = minHourCount,
    maxHourCount = minHourCount,
)

internal fun List<GuideOpenAvailabilitySlot>.toGuideContinuousAvailabilityPreviews(
    zoneId: ZoneId,
    minHourCount: Int,
    maxHourCount: Int,
): List<GuideAvailabilityPreview> {
    // A minimum of 0 becomes 1, and a maximum below the minimum is raised to it, e.g. min 5 with
    // max 3 gives 5 and 5.
    val normalizedMinHourCount = minHourCount.coerceAtLeast(1)
    val normalizedMaxHourCount = maxHourCount.coerceAtLeast(normalizedMinHourCount)
    // The full sorted list keeps non-billable pieces, which the gap check needs; only the billable
    // subset can start or extend a window.
    val sortedSlots = flatMap { slot -> slot.toParsedAvailabilitySlotsOrEmpty() }
        .sortedBy { it.start }
    val slots = sortedSlots
        .filter { it.isBillable }
    if (slots.isEmpty()) return emptyList()

    return buildList {
        // Each billable piece starts windows of every allowed length. For pieces 09–10, 10–11 and
        // 11–12 with min 2 and max 3, this emits 09–11, 09–12 and 10–12, ordered by start piece
        // and then by length.
        slots.forEachIndexed { index, initialSlot ->
            var windowEdgeIndex = index
            var currentEnd = initialSlot.end
            var coveredHourCount = 1
            // With a minimum of 1, the single piece is emitted on its own before any extension.
            if (coveredHourCount >= normalizedMinHourCount) {
                add(slots.toGuideAvailabilityWindowPreview(index, windowEdgeIndex, zoneId))
            }

            var nextIndex = index + 1
            // Extension stops at the first piece that cannot be joined; later pieces are never
            // reached by skipping over it.
            while (
                coveredHourCount < normalizedMaxHourCount &&
                nextIndex < slots.size &&
                canBridgeGuideAvailabilityGap(
                    slots = sortedSlots,
                    previousEnd = currentEnd,
                    nextStart = slots[nextIndex].start,
                    zoneId = zoneId,
                )
            ) {
                val nextSlot = slots[nextIndex]
                currentEnd = nextSlot.end
                windowEdgeIndex = nextIndex
                // Counts billable pieces, not elapsed time. Billable 09–10 and 11–12 bridged by a
                // selectable non-billable 10–11 give a window from 09:00 to 12:00 that counts 2.
                coveredHourCount += 1
                if (coveredHourCount >= normalizedMinHourCount) {
                    add(slots.toGuideAvailabilityWindowPreview(index, windowEdgeIndex, zoneId))
                }
                nextIndex += 1
            }
        }
    }
}

private fun List<ParsedAvailabilitySlot>.toGuideAvailabilityWindowPreview(
    startIndex: Int,
    endIndex: Int,
    zoneId: ZoneId,
): GuideAvailabilityPreview {
    val startSlot = this[startIndex]
    val endSlot = this[endIndex]
    // endIndex is inclusive, hence the + 1; the list holds only billable pieces, so bridged gap
    // hours are absent.
    val billableSlotStartAtUtcList = subList(startIndex, endIndex + 1)
        .map { it.start.toString() }
    val startAtTokyo = ZonedDateTime.ofInstant(startSlot.start, zoneId)
    // The id is the start instant, so windows of different lengths from one start share it and
    // differ in endAtUtc and list size.
    return GuideAvailabilityPreview(
        id = startSlot.start.toString(),
        dateText = "${startAtTokyo.monthValue}月${startAtTokyo.dayOfMonth}日",
        timeText = startAtTokyo.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm")),
        durationText = "${billableSlotStartAtUtcList.size}小时",
        stateText = "可直接报价",
        startAtUtc = startSlot.start.toString(),
        endAtUtc = endSlot.end.toString(),
        billableSlotStartAtUtcList = billableSlotStartAtUtcList,
        isSelectable = true,
        isBillable = true,
    )
}

/**
 * Decides whether two billable pieces may be joined into one window. Overlapping pieces never join
 * and touching pieces always do. A gap that crosses into the next calendar day in zoneId never
 * bridges: a window is one start and end on one day, and the night between would be booked and
 * counted as hours. A gap within the same day is bridged only if at least one piece lies wholly
 * inside it and every such piece is selectable. That is why callers pass the full sorted list,
 * non-billable pieces included.
 */
private fun canBridgeGuideAvailabilityGap(
    slots: List<ParsedAvailabilitySlot>,
    previousEnd: Instant,
    nextStart: Instant,
    zoneId: ZoneId,
): Boolean {
    // A piece overlapping or sharing a start with the previous one stops the chain, which is how
    // duplicate slot pieces are handled.
    if (nextStart < previousEnd) return false
    if (nextStart == previousEnd) return true

    val previousEndDate = previousEnd.atZone(zoneId).toLocalDate()
    val nextStartDate = nextStart.atZone(zoneId).toLocalDate()
    if (nextStartDate == previousEndDate.plusDays(1)) return false
    if (nextStartDate != previousEndDate) return false

    // Only pieces lying wholly between the two instants count; for a gap from 12:00 to 14:00, a
    // piece from 11:30 to 12:30 is ignored.
    val gapSlots = slots.filter { slot ->
        slot.start >= previousEnd && slot.end <= nextStart
    }
    return gapSlots.isNotEmpty() && gapSlots.all { slot -> slot.isSelectable }
}

internal fun String.toGuideMinBookingHours(defaultValue: Int = 1): Int {
    // Uses the first run of digits: "2-8" gives 2. If there are no digits, or the first number
    // overflows Int, the result is defaultValue.
    return Regex("""\d+""")
        .find(this)
        ?.value
        ?.toIntOrNull()
        ?.coerceAtLeast(1)
        ?: defaultValue
}

internal fun String.toGuideMaxBookingHours(defaultValue: Int = 8): Int {
    // Uses the last run of digits that fits in Int: "2-8" gives 8 and "3" gives 3. Overflowing
    // runs are skipped, so an earlier number can be used instead.
    return Regex("""\d+""")
        .findAll(this)
        .mapNotNull { it.value.toIntOrNull() }
        .toList()
        .lastOrNull()
        ?.coerceAtLeast(1)
        ?: defaultValue
}

internal fun GuideAvailabilityPreview.toGuideBookingWindowOrNull(): GuideBookingWindow? {
    val start = startAtUtc ?: return null
    val end = endAtUtc ?: return null
    // Prefers the count of billable starts. With an empty list, it falls back to whole hours
    // between start and end, at least 1, and a malformed timestamp there throws.
    val hourCount = billableSlotStartAtUtcList.size.takeIf { it > 0 }
        ?: Duration.between(Instant.parse(start), Instant.parse(end)).toHours().toInt().coerceAtLeast(1)
    return GuideBookingWindow(
        startAtUtc = start,
        endAtUtc = end,
        hourCount = hourCount,
    )
}

internal fun List<GuideAvailabilityPreview>.filterGuideBookingWindowsFromToday(
    zoneId: ZoneId,
    today: LocalDate = LocalDate.now(zoneId),
): List<GuideAvailabilityPreview> {
    return filter { preview ->
        val serviceDate = toLocalServiceDate(preview, zoneId)
        serviceDate != null && !serviceDate.isBefore(today)
    }
}

internal fun List<GuideAvailabilityPreview>.defaultGuideBookingWindowFromToday(
    zoneId: ZoneId,
    today: LocalDate = LocalDate.now(zoneId),
): GuideBookingWindow? {
    val firstPreview = filterGuideBookingWindowsFromToday(zoneId, today).firstOrNull()
        ?: return null
    // The fallback covers previews missing a start or an end, for which toGuideBookingWindowOrNull
    // returns null.
    return firstPreview.toGuideBookingWindowOrNull() ?: firstPreview.toGuideBookingWindow()
}

internal fun List<GuideAvailabilityPreview>.selectGuideBookingWindowFromToday(
    zoneId: ZoneId,
    today: LocalDate = LocalDate.now(zoneId),
    preferredStartAtUtc: String? = null,
    preferredDurationHours: Int? = null,
): GuideBookingWindow? {
    val availablePreviews = filterGuideBookingWindowsFromToday(zoneId, today)
    // The first preview matching the preference wins; with no match, or no preference, the
    // earliest remaining preview is used, and null comes back only when none remain.
    val selectedPreview = availablePreviews.firstOrNull { preview ->
        preview.matchesPreferredGuideBookingWindow(
            preferredStartAtUtc = preferredStartAtUtc,
            preferredDurationHours = preferredDurationHours,
        )
    } ?: availablePreviews.firstOrNull()

    return selectedPreview?.let { preview ->
        preview.toGuideBookingWindowOrNull() ?: preview.toGuideBookingWindow()
    }
}

private fun GuideOpenAvailabilitySlot.localDateOrNull(zoneId: ZoneId): LocalDate? {
    // A malformed start yields null instead of throwing, so one bad slot cannot break the
    // calendar.
    return runCatching {
        Instant.parse(startAtUtc).atZone(zoneId).toLocalDate()
    }.getOrNull()
}

private fun GuideOpenAvailabilitySlot.toParsedAvailabilitySlotsOrEmpty(): List<ParsedAvailabilitySlot> {
    val start = runCatching { Instant.parse(startAtUtc) }.getOrNull() ?: return emptyList()
    val end = runCatching { Instant.parse(endAtUtc) }.getOrNull() ?: return emptyList()
    // Empty or reversed ranges yield no pieces, as do unparseable timestamps above.
    if (end <= start) return emptyList()

    return generateSequence(start) { current ->
        current.plusSeconds(60L * 60).takeIf { next -> next < end }
    }.map { slotStart ->
        val slotEnd = slotStart.plusSeconds(60L * 60).coerceAtMost(end)
        ParsedAvailabilitySlot(
            start = slotStart,
            end = slotEnd,
            isBillable = isBillable,
            isSelectable = isSelectable,
        )
    }.toList()
}
