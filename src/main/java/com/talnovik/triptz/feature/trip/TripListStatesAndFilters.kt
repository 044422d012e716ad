/*
 * Trip-list presentation helpers. A full-page state takes its action button, presentation variant
 * and test tags from the state kind and the current filter. A compact banner shows an optional
 * retry chip. statusQuery turns a stage filter into the status number a query carries, and
 * filterByKeyword matches trips locally; TripListScreen uses both when it builds its query and
 * filters sample trips.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzPageState
import com.talnovik.triptz.ui.brand.TriptzPageStateAction
import com.talnovik.triptz.ui.brand.TriptzPageStateLayout
import com.talnovik.triptz.ui.brand.TriptzStateKind
import com.talnovik.triptz.ui.brand.TriptzStatePresentationResolver
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * onRetry serves only the three failure kinds, onViewPlanning only an empty filtered result
 * outside Planning, and onCreateTrip the empty cases. The caller supplies all three whatever the
 * kind.
 */
@Composable
internal fun TripListPageState(
    kind: TriptzStateKind,
    filter: TripStageFilter,
    onRetry: () -> Unit,
    onViewPlanning: () -> Unit,
    onCreateTrip: () -> Unit,
) {
    // Kinds not listed here, such as Loading and LoginRequired, get no action button.
    val action = when (kind) {
        TriptzStateKind.LoadFailed,
        TriptzStateKind.NetworkOffline,
        TriptzStateKind.Maintenance, -> TriptzPageStateAction("重新加载", onRetry)
        // An empty filtered result under Planning offers creation; under any other filter it
        // points the user to the planning trips instead.
        TriptzStateKind.SearchEmpty -> if (filter == TripStageFilter.Planning) {
            TriptzPageStateAction("创建行程", onCreateTrip)
        } else {
            TriptzPageStateAction("查看规划中", onViewPlanning)
        }
        TriptzStateKind.TripEmpty -> TriptzPageStateAction("创建行程", onCreateTrip)
        else -> null
    }

    // The variant and the action tag are each set for a single kind and are null for every other
    // kind.
    TriptzPageState(
        presentation = TriptzStatePresentationResolver.resolve(
            kind = kind,
            variant = "trip".takeIf { kind == TriptzStateKind.SearchEmpty },
        ),
        layout = TriptzPageStateLayout.Compact,
        action = action,
        actionTag = "trip-empty-create".takeIf { kind == TriptzStateKind.TripEmpty },
        testTag = when (kind) {
            // Kinds without their own tag, such as LoadFailed, NetworkOffline and Maintenance,
            // fall through to the load-failed tag.
            TriptzStateKind.SearchEmpty -> "trip-list-filtered-empty"
            TriptzStateKind.TripEmpty -> "trip-empty"
            TriptzStateKind.Loading -> "trip-list-loading"
            TriptzStateKind.LoginRequired -> "trip-list-login-required"
            else -> "trip-list-load-failed"
        },
    )
}

/**
 * A one-row banner: the text takes the free width and wraps to two lines before the ellipsis,
 * while the retry chip keeps its own width.
 */
@Composable
internal fun TripListInlineState(
    text: String,
    testTag: String,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
) {
    // Clip comes before background so the tint follows the rounded shape, and padding comes after
    // it so the inset sits inside the tint.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(TriptzColors.brandGreenTint)
            .padding(horizontal = 14.dp, vertical = 11.dp)
            .testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = TriptzColors.brandGreenDark,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The retry chip is drawn only when a callback is given, so a null onRetry yields a
        // text-only banner.
        if (onRetry != null) {
            // A 999.dp radius is more than half of any chip height, so the chip is drawn as a
            // capsule.
            Text(
                text = "重试",
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(TriptzColors.backgroundPrimary)
                    .clickable(onClick = onRetry)
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                style = MaterialTheme.typography.labelSmall,
                color = TriptzColors.brandGreenDark,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Archived maps to null, so it carries no status number; 1 to 3 follow the Planning, InProgress,
 * Completed order.
 */
internal fun TripStageFilter.statusQuery(): Int? =
    when (this) {
        TripStageFilter.Planning -> 1
        TripStageFilter.InProgress -> 2
        TripStageFilter.Completed -> 3
        TripStageFilter.Archived -> null
    }

/**
 * Returns the list unchanged when disabled or when the trimmed keyword is blank, so an all-space
 * query never hides trips.
 */
internal fun List<TripSummary>.filterByKeyword(keyword: String, enabled: Boolean): List<TripSummary> {
    if (!enabled) return this
    // Only outer spaces are trimmed: " kyoto " searches for "kyoto", but "kyoto  food" with two
    // inner spaces does not match the single-space join below.
    val query = keyword.trim()
    if (query.isBlank()) return this
    // Title, date range, space-joined tags and introduction (null treated as empty) are joined
    // with spaces and matched case-insensitively, so a keyword can span adjacent fields, e.g. a
    // title ending "Kyoto" and tags "food" match "kyoto food".
    return filter { trip ->
        listOf(trip.title, trip.dateRange, trip.tags.joinToString(" "), trip.introduction.orEmpty())
            .joinToString(" ")
            .contains(query, ignoreCase = true)
    }
}
