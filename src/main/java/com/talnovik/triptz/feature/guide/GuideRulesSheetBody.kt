/*
 * Fills the rules sheet. When remoteRules is null and a repository is present, it shows only a
 * hint row. Otherwise it lists sortedRules as rows separated by dividers. A row tap stores its
 * rule in actionRule before switching sheet to CalendarActions, so the target rule is already set
 * when that sheet is selected.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Lists every availability rule; tapping a rule opens the rule action sheet. */
@Composable
internal fun ColumnScope.GuideRulesSheetBody(
    remoteRules: List<GuideAvailabilityRule>?,
    guideRepository: GuideRepository?,
    activeRules: List<GuideAvailabilityRule>,
    sortedRules: List<GuideAvailabilityRule>,
    actionRule: MutableState<GuideAvailabilityRule?>,
    sheet: MutableState<GuideCenterSheet?>
) {
    when {
        // Without a repository, a null remoteRules falls through to the else branch, and the lists
        // passed in are shown instead.
        remoteRules == null && guideRepository != null -> {
            GuideInfoRow("\u6682\u65e0\u89c4\u5219", "\u65b0\u589e\u89c4\u5219\u540e\uff0c\u7528\u6237\u624d\u80fd\u9009\u62e9\u5bf9\u5e94\u65f6\u6bb5")
        }

        else -> {
            // The empty check uses activeRules, while the rows come from sortedRules. An empty
            // activeRules shows the hint row and still draws every entry of sortedRules.
            if (activeRules.isEmpty()) {
                GuideInfoRow("\u6682\u65e0\u89c4\u5219", "\u65b0\u589e\u89c4\u5219\u540e\uff0c\u7528\u6237\u624d\u80fd\u9009\u62e9\u5bf9\u5e94\u65f6\u6bb5")
            }
            // Each row's test tag embeds the rule id, so a rule with id 7 is tagged
            // guide-center-calendar-rule-7.
            sortedRules.forEachIndexed { index, rule ->
                GuideCenterDisclosureRow(
                    title = rule.toGuideCenterCalendarTitle(),
                    detail = rule.toGuideCenterCalendarSubtitle(),
                    value = rule.action.toGuideCenterAvailabilityActionText(),
                    testTag = "guide-center-calendar-rule-${rule.id}",
                    onClick = {
                        actionRule.value = rule
                        sheet.value = GuideCenterSheet.CalendarActions
                    }
                )
                // lastIndex is size minus one, so with three rules, dividers follow indices 0 and
                // 1 and none follows the last row.
                if (index != sortedRules.lastIndex) {
                    GuideThinDivider()
                }
            }
        }
    }
}
