/*
 * Renders the map-unavailable page state in the compact layout on a fixed light background,
 * replacing the preset title and description. When the illustration is shown, the description also
 * notes that the text itinerary can still be viewed.
 */
package com.talnovik.triptz.ui.map

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.talnovik.triptz.ui.brand.TriptzPageState
import com.talnovik.triptz.ui.brand.TriptzPageStateAction
import com.talnovik.triptz.ui.brand.TriptzPageStateLayout
import com.talnovik.triptz.ui.brand.TriptzStateKind
import com.talnovik.triptz.ui.brand.TriptzStatePresentationResolver

@Composable
fun RouteMapUnavailableState(
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    testTag: String,
    showIllustration: Boolean = true,
    action: TriptzPageStateAction? = null,
    actionTag: String? = null,
) {
    val fallbackDescription = routeMapFallbackDescription(
        description = description,
        showIllustration = showIllustration,
    )
    // Starts from the MapUnavailable preset so every other presentation field keeps its resolved
    // value.
    TriptzPageState(
        presentation = TriptzStatePresentationResolver.resolve(TriptzStateKind.MapUnavailable).copy(
            title = title,
            description = fallbackDescription,
        ),
        modifier = modifier.background(Color(0xFFF1F5F3)),
        layout = TriptzPageStateLayout.Compact,
        action = action,
        actionTag = actionTag,
        showIllustration = showIllustration,
        testTag = testTag,
    )
}

/** 展示插图时在描述末尾补充文字日程仍可查看的提示。 */
internal fun routeMapFallbackDescription(
    description: String,
    showIllustration: Boolean,
): String {
    val trimmedDescription = description.trim()
    // Skipping when the note is already present keeps it from being appended twice.
    if (!showIllustration || trimmedDescription.contains("文字日程仍可查看")) {
        return trimmedDescription
    }

    // Trailing full-width or ASCII periods and commas are stripped first, so "网络不可用。" becomes
    // "网络不可用，文字日程仍可查看。"; a blank result yields the note alone.
    return trimmedDescription
        .trimEnd(*charArrayOf('。', '.', '，', ','))
        .let { if (it.isBlank()) "文字日程仍可查看。" else "$it，文字日程仍可查看。" }
}
