/*
 * Builds the guide center's calendar screen: an optional error banner, then one top-sheet surface
 * for the month and one for the full rule list. All state lives in MutableState holders owned by
 * the caller and is passed down unchanged, so children write straight back into it. The rule lists
 * and repository are only forwarded to the rules body.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.YearMonth

/**
 * Both sheet surfaces are emitted on every call, and the sheet state is only forwarded to
 * children.
 */
@Composable
internal fun GuideCenterCalendarContent(
    calendarMonth: GuideCalendarMonth,
    errorMessage: MutableState<String?>,
    editingRule: MutableState<GuideAvailabilityRule?>,
    sheet: MutableState<GuideCenterSheet?>,
    visibleMonth: MutableState<YearMonth>,
    selectedDate: MutableState<LocalDate?>,
    remoteRules: List<GuideAvailabilityRule>?,
    guideRepository: GuideRepository?,
    activeRules: List<GuideAvailabilityRule>,
    sortedRules: List<GuideAvailabilityRule>,
    actionRule: MutableState<GuideAvailabilityRule?>
) {
    // Reading errorMessage.value during composition subscribes this function to it, so setting or
    // clearing the message recomposes it and toggles the banner.
    val message = errorMessage.value
    when {
        // isNullOrBlank treats null, empty and whitespace-only text alike, so a message made only
        // of spaces shows no banner.
        !message.isNullOrBlank() -> {
            GuideSurfaceCard {
                // The banner receives the state holder rather than the string, which lets it write
                // to the message itself.
                GuideCenterErrorBanner(errorMessage)
            }
        }
    }
    // The month sheet shows the grid, then the editor body's add action.
    GuideTopSheetSurface(
        title = calendarMonth.title,
        subtitle = "\u67e5\u770b\u6574\u6708\u63a5\u5355\u5b89\u6392",
        content = {
            GuideCalendarSheetBody(calendarMonth, visibleMonth, selectedDate)
            GuideCenterEditorBody(editingRule, sheet)(this)
        }
    )
    // GuideRulesSheetBody is a ColumnScope extension, so this content lambda must supply a
    // ColumnScope receiver for the call to compile.
    GuideTopSheetSurface(
        title = "\u5168\u90e8\u89c4\u5219",
        subtitle = "\u957f\u6309\u89c4\u5219\u53ef\u7f16\u8f91\u6216\u5220\u9664",
        content = {
            GuideRulesSheetBody(
                remoteRules = remoteRules,
                guideRepository = guideRepository,
                activeRules = activeRules,
                sortedRules = sortedRules,
                actionRule = actionRule,
                sheet = sheet
            )
        }
    )
}
