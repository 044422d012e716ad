/*
 * Supports the join-policy choice, the dates and the cover image of the trip form.
 * TripJoinPolicyOption draws one selectable card, and toRequestValue maps the chosen policy to the
 * integer placed in requests. The date helpers convert between LocalDate, dotted display text, a
 * day-count badge and epoch millis for a date picker. The cover helpers read a picked image Uri
 * into an upload payload that keeps the Uri for preview. A wrapper returns a Result so that
 * callers can handle a failed read.
 */
package com.talnovik.triptz.feature.trip

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.network.toUploadFilePayload
import com.talnovik.triptz.ui.theme.TriptzColors
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Selection is shown only by colour: the card fill and the title colour change, while the detail
 * text keeps the same colour either way.
 */
@Composable
internal fun TripJoinPolicyOption(
    policy: TripJoinPolicy,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping first keeps both the fill and the tap ripple inside the 14dp corners, and the
    // padding sits inside the clickable area.
    Column(
        modifier =
            modifier
                .clip(RoundedCornerShape(14.dp))
                .background(if (selected) TriptzColors.brandGreenTint else TriptzColors.backgroundSecondary)
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title is held to one line and the detail to two, so long policy text is cut with an
        // ellipsis instead of making the card taller.
        Text(
            text = policy.title,
            color = if (selected) TriptzColors.brandGreenDark else TriptzColors.textPrimary,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = policy.detail,
            color = TriptzColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * These integers are what the request carries for the join policy; changing them changes what is
 * sent.
 */
internal fun TripJoinPolicy.toRequestValue(): Int =
    when (this) {
        // The when has no else branch, so adding a TripJoinPolicy case does not compile until that
        // case gets a value here.
        TripJoinPolicy.Direct -> 1
        TripJoinPolicy.ApprovalRequired -> 2
    }

/**
 * Text that does not parse as an ISO date gives null instead of throwing.
 */
private fun String.toTripLocalDateOrNull(): LocalDate? = runCatching { LocalDate.parse(this) }.getOrNull()

/**
 * ISO 2024-05-01 is shown as 2024.05.01.
 */
internal fun LocalDate.toTripDateInputText(): String = toString().replace('-', '.')

/**
 * Works on raw text with no parsing, so every hyphen is replaced. 2024-05-01 and 2024-05-03 give
 * 2024.05.01 - 2024.05.03, where the spaced hyphen is the separator added here.
 */
private fun formatTripDateRange(
    startDateIso: String,
    endDateIso: String,
): String = "${startDateIso.replace('-', '.')} - ${endDateIso.replace('-', '.')}"

/**
 * A one-day trip, with the same start and end date, gives 0 + 1 = 1.
 */
internal fun tripDayBadge(
    startDate: LocalDate,
    endDate: LocalDate,
): String {
    // between() excludes the end date, so +1 counts both ends; 2024-05-01 to 2024-05-03 gives 2 +
    // 1 = 3 days.
    val days = ChronoUnit.DAYS.between(startDate, endDate).toInt() + 1
    // An end date before the start gives zero or fewer days, so the badge never shows less than
    // 1天.
    return "${days.coerceAtLeast(1)}天"
}

/**
 * Uses the device zone at midnight so that toTripLocalDate, which reads back in the same zone,
 * returns the same calendar date.
 */
private fun LocalDate.toDatePickerMillis(): Long = atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

/**
 * Any failure from toUploadFilePayload propagates to the caller. The returned payload takes its
 * name, type and bytes from the upload result, not from the arguments, and adds the picked Uri as
 * previewUri next to the bytes.
 */
internal suspend fun Context.toTripCoverUploadPayload(uri: Uri): TripCoverUploadPayload {
    // The name carries the current millis, so two picks of a cover get different file names.
    val fileName = "trip-cover-${System.currentTimeMillis()}.jpg"
    // The payload is always labelled image/jpeg with a .jpg name, whatever type the picked file
    // has.
    val upload = toUploadFilePayload(uri, fileName, "image/jpeg", true)
    return TripCoverUploadPayload(fileName = upload.fileName, mimeType = upload.mimeType, bytes = upload.bytes, previewUri = uri)
}

/**
 * Reads a picked cover image; a failure is returned rather than thrown.
 */
internal suspend fun tripCoverUploadPayloadFromUri(context: Context, uri: Uri): Result<TripCoverUploadPayload> =
    runCatching { context.toTripCoverUploadPayload(uri) }
