/*
 * Card composables for a guide's public page: a hero summary, a month calendar of bookable
 * windows, and rows for packages, portfolio tiles and reviews. They only render what they are
 * given, and every choice leaves through callbacks (onDateSelected, onCalendarMonthChanged,
 * onPreview), so the caller owns the selected date, month and slot. The calendar groups
 * availability by local service date in the caller's time zone. It derives each cell's enabled and
 * highlighted state from that map and from today. Images go through UploadImagePreview over the
 * guide's accent gradient, with a text fallback when no URL exists.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.component.UploadImagePreview
import com.talnovik.triptz.ui.theme.TriptzColors
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/** Avatar, name, region, price, rating and tags of one guide. */
@Composable
internal fun GuideHeroCard(guide: GuidePreview, modifier: Modifier = Modifier) {
    GuideSurfaceCard(modifier = modifier) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Brush.linearGradient(listOf(guide.accentStart, guide.accentEnd))),
                contentAlignment = Alignment.Center,
            ) {
                // Copied to a local so the null check smart-casts. Without a URL the first
                // character of the name is shown, and an empty name gives an empty tile.
                val avatarUrl = guide.avatarUrl
                if (avatarUrl != null) {
                    UploadImagePreview(source = avatarUrl, modifier = Modifier.fillMaxSize(), contentDescription = guide.displayName)
                } else {
                    Text(guide.displayName.take(1), fontWeight = FontWeight.Bold, color = TriptzColors.textPrimary)
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(guide.displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(guide.regionName, style = MaterialTheme.typography.bodySmall, color = TriptzColors.textSecondary)
                // Price, rating and review count arrive preformatted on GuidePreview and are only
                // joined with separators here.
                Text(
                    "${guide.priceText} · 评分 ${guide.ratingText} · ${guide.reviewCountText}",
                    style = MaterialTheme.typography.bodySmall,
                    color = TriptzColors.brandGreenDark,
                )
            }
        }
        Text(guide.servedText, style = MaterialTheme.typography.bodySmall, color = TriptzColors.textSecondary)
        // The tag row and the bio are omitted when there is nothing to show, so the card has no
        // empty gaps.
        if (guide.tags.isNotEmpty()) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) { guide.tags.forEach { GuideTagChip(it) } }
        }
        if (guide.bio.isNotBlank()) {
            Text(guide.bio, style = MaterialTheme.typography.bodyMedium, color = TriptzColors.textPrimary)
        }
    }
}

/**
 * Six-week month grid starting on the Sunday on or before the 1st, as the availability range is
 * fetched; days with a bookable window can be picked, and the picked date's windows are listed.
 */
@Composable
internal fun GuideServiceCalendarCard(
    availability: List<GuideAvailabilityPreview>,
    selectedDate: LocalDate,
    calendarMonth: YearMonth,
    selectedSlotId: String?,
    timeZone: ZoneId,
    today: LocalDate,
    onDateSelected: (LocalDate, List<GuideAvailabilityPreview>) -> Unit,
    onCalendarMonthChanged: (YearMonth) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each slot lands under the date toLocalServiceDate gives for timeZone. Cells and the
    // selection line look dates up here, so slots outside the 42 visible days never appear.
    val slotsByDate = availability.groupBy { toLocalServiceDate(it, timeZone) }
    val firstDayOfMonth = calendarMonth.atDay(1)
    // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so value % 7 is the number of days back
    // to Sunday. A 1st on Wednesday (3) starts the grid three days earlier, and a 1st on Sunday (7
    // % 7 = 0) starts it on the 1st itself.
    val firstVisibleDate = firstDayOfMonth.minusDays((firstDayOfMonth.dayOfWeek.value % 7).toLong())
    GuideSurfaceCard(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Going back stops at the month that contains today, since earlier months disable this
            // button; going forward has no limit.
            TextButton(
                onClick = { onCalendarMonthChanged(calendarMonth.minusMonths(1)) },
                enabled = calendarMonth > YearMonth.from(today),
                modifier = Modifier.testTag("guide-calendar-previous-month"),
            ) { Text("上月") }
            Text(
                "${calendarMonth.year}年${calendarMonth.monthValue}月",
                modifier = Modifier.weight(1f).testTag("guide-calendar-title"),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold,
            )
            TextButton(
                onClick = { onCalendarMonthChanged(calendarMonth.plusMonths(1)) },
                modifier = Modifier.testTag("guide-calendar-next-month"),
            ) { Text("下月") }
        }
        Row {
            listOf("日", "一", "二", "三", "四", "五", "六").forEach { label ->
                Text(
                    label,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                    color = TriptzColors.textTertiary,
                )
            }
        }
        // Six rows of seven cells make 42 days. That is enough for the longest case, a 31-day
        // month whose 1st is a Saturday: 6 leading days plus 31 gives 37.
        for (week in 0 until 6) {
            Row {
                for (weekday in 0 until 7) {
                    val date = firstVisibleDate.plusDays((week * 7 + weekday).toLong())
                    val dateSlots = slotsByDate[date].orEmpty()
                    // A day is pickable only when it has at least one window and is not before
                    // today, so past days with windows stay inert.
                    val selectable = dateSlots.isNotEmpty() && !date.isBefore(today)
                    val isSelected = date == selectedDate
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .padding(2.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                when {
                                    // The selected date is filled even when it has no windows,
                                    // e.g. the initial today with nothing bookable. Selectable
                                    // days get the tint and all other days stay transparent.
                                    isSelected -> TriptzColors.brandGreen
                                    selectable -> TriptzColors.brandGreenTint
                                    else -> Color.Transparent
                                },
                            )
                            .clickable(enabled = selectable) { onDateSelected(date, dateSlots) }
                            .testTag("guide-calendar-day-$date"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "${date.dayOfMonth}",
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = if (date == today) FontWeight.Bold else FontWeight.Normal,
                            color = when {
                                // Text colour precedence: white when selected first, then days
                                // outside the shown month are dimmed even if selectable, then
                                // bookable days in brand green.
                                isSelected -> Color.White
                                YearMonth.from(date) != calendarMonth -> TriptzColors.textTertiary
                                selectable -> TriptzColors.brandGreenDark
                                else -> TriptzColors.textSecondary
                            },
                        )
                    }
                }
            }
        }
        // The slot is only found when its id is among the selected date's windows. A stale or null
        // id falls back to the prompt text.
        val selectedSlot = slotsByDate[selectedDate].orEmpty().firstOrNull { it.id == selectedSlotId }
        Text(
            selectedSlot?.let { "已选 ${it.dateText} ${it.timeText} · ${it.durationText}" } ?: "请选择有空档的日期",
            style = MaterialTheme.typography.bodySmall,
            color = TriptzColors.textSecondary,
            modifier = Modifier.testTag("guide-calendar-selection"),
        )
    }
}

@Composable
internal fun GuidePackageCard(item: GuidePackagePreview, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row {
            Text(item.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Text(item.priceText, color = TriptzColors.brandGreenDark, style = MaterialTheme.typography.bodySmall)
        }
        // A blank description is skipped, while the footnote below is always shown.
        if (item.description.isNotBlank()) {
            Text(item.description, style = MaterialTheme.typography.bodySmall, color = TriptzColors.textSecondary)
        }
        Text(item.footnote, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textTertiary)
    }
}

/** Horizontal strip of portfolio tiles; a tile with a large image opens it through onPreview. */
@Composable
internal fun GuidePortfolioCarousel(
    guide: GuidePreview,
    portfolioFiles: List<GuideFileReference>,
    onPreview: (GuidePortfolioPreview) -> Unit,
) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Tiles are tagged and previewed by list position, so reordering portfolioFiles changes
        // both the test tags and the index given to toGuidePortfolioPreview.
        portfolioFiles.forEachIndexed { index, file ->
            val preview = file.toGuidePortfolioPreview(index)
            // The tile reacts to taps only when canOpenLargeImage is true; otherwise it is
            // display-only.
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Brush.linearGradient(listOf(guide.accentStart, guide.accentEnd)))
                    .clickable(enabled = preview.canOpenLargeImage) { onPreview(preview) }
                    .testTag("guide-detail-portfolio-$index"),
                contentAlignment = Alignment.Center,
            ) {
                val url = preview.previewUrl
                if (url != null) {
                    UploadImagePreview(source = url, modifier = Modifier.fillMaxSize(), contentDescription = preview.title)
                } else {
                    Text(preview.title, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

@Composable
internal fun GuideReviewCard(review: GuideReviewPreview, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row {
            Text(review.reviewer, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Text("${review.rating} 分 · ${review.dateText}", style = MaterialTheme.typography.labelSmall, color = TriptzColors.textTertiary)
        }
        Text(review.content, style = MaterialTheme.typography.bodySmall)
        // The tag row is composed even for a review without tags, leaving an empty row.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { review.tags.forEach { GuideTagChip(it) } }
    }
}
