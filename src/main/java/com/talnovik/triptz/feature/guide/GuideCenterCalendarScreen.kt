/*
 * Shows a guide's availability calendar: a month grid, the list of rules, and the dialogs to add,
 * edit and delete rules through GuideRepository. GuideCenterCalendarScreen keeps all state in
 * remembered MutableState holders and passes them down, so child composables and dialogs change
 * the screen by writing to them. Rules load in a LaunchedEffect keyed on reloadKey. A save or
 * delete calls the repository, then bumps reloadKey so the list is fetched again rather than
 * patched locally. The sheet value picks at most one dialog at a time, and the editor validates
 * its text fields before it builds an upsert request.
 */
package com.talnovik.triptz.feature.guide

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.ui.theme.TriptzColors
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.launch

/**
 * Icon aliases that point at the auto-mirrored arrow icons, so the chevrons flip direction in
 * right-to-left layouts.
 */
internal object AppIcons {
    val ChevronLeft: ImageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft
    val ChevronRight: ImageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight
}

/**
 * Thin pass-through to Material's Icon that forwards every argument unchanged.
 */
@Composable
internal fun AppIcon(icon: ImageVector, contentDescription: String?, tint: Color, modifier: Modifier = Modifier) {
    Icon(imageVector = icon, contentDescription = contentDescription, tint = tint, modifier = modifier)
}

/** Weekday names in the order of the rule's weekday bits (Monday is bit 0). */
private val GuideCalendarWeekdayNames = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * Only action code 2 reads as not bookable; every other value, including 1 and any unexpected
 * code, reads as bookable.
 */
internal fun Int.toGuideCenterAvailabilityActionText(): String = if (this == 2) "不可预约" else "可预约"

/**
 * A weekly rule (ruleScope 1) lists the weekdays whose bits are set in weekdayMask; for example,
 * mask 5 sets bits 0 and 2, giving "每周一、三". A null mask counts as 0 and gives just "每周".
 */
internal fun GuideAvailabilityRule.toGuideCenterCalendarTitle(): String =
    if (ruleScope == 1) {
        "每周" + GuideCalendarWeekdayNames.filterIndexed { index, _ -> (weekdayMask ?: 0) and (1 shl index) != 0 }.joinToString("、")
    } else {
        // Other scopes show the first ten characters of date. Without a date, they join whichever
        // of dateFrom and dateTo exist with " 至 ", so the result is an empty string when all three
        // are null.
        date?.take(10) ?: listOfNotNull(dateFrom?.take(10), dateTo?.take(10)).joinToString(" 至 ")
    }

/**
 * For example, startHour 9, endHour 18, priority 1 and remark "x" give "09:00-18:00 · 优先级 1 · x".
 * A null or blank remark adds nothing.
 */
internal fun GuideAvailabilityRule.toGuideCenterCalendarSubtitle(): String =
    "%02d:00-%02d:00 · 优先级 %d".format(startHour, endHour, priority) + (remark?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")

/**
 * Reads the screen's shared error state and renders an empty Text while the message is null.
 */
@Composable
internal fun GuideCenterErrorBanner(errorMessage: MutableState<String?>) {
    Text(
        text = errorMessage.value.orEmpty(),
        color = TriptzColors.like,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.testTag("guide-center-error"),
    )
}

/** The month card's action: a new rule opens the empty editor. */
internal fun GuideCenterEditorBody(
    editingRule: MutableState<GuideAvailabilityRule?>,
    sheet: MutableState<GuideCenterSheet?>,
): @Composable ColumnScope.() -> Unit = {
    GuideSecondaryButton(
        text = "新增规则",
        testTag = "guide-center-calendar-add",
        onClick = {
            editingRule.value = null
            sheet.value = GuideCenterSheet.CalendarEditor
        },
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Draws a weekday header and then one row per week, with equal-width square cells. Each cell's
 * colour comes from the day's selection and status flags.
 */
@Composable
internal fun GuideCalendarMonthGrid(month: GuideCalendarMonth, onDateSelected: (LocalDate) -> Unit) {
    Row {
        // This header starts on Sunday, while rule weekday bits start on Monday; the two orders
        // are independent and must not be mixed up.
        listOf("日", "一", "二", "三", "四", "五", "六").forEach { label ->
            Text(label, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textTertiary)
        }
    }
    // Splits the flat day list into rows of seven. Every cell takes weight 1f, so a shorter final
    // chunk would stretch its cells wider.
    month.days.chunked(7).forEach { week ->
        Row {
            week.forEach { day ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .padding(2.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            when {
                                // Order matters here: selection overrides status, so a selected
                                // blocked day shows brand green rather than the blocked tint.
                                day.isSelected -> TriptzColors.brandGreen
                                day.status == GuideCalendarDayStatus.Available -> TriptzColors.brandGreenTint
                                day.status == GuideCalendarDayStatus.Blocked -> TriptzColors.like.copy(alpha = 0.12f)
                                else -> Color.Transparent
                            },
                        )
                        .clickable { onDateSelected(day.date) }
                        .testTag("guide-center-calendar-day-${day.date}"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The text colour follows the same order as the background: white on a
                    // selected cell, tertiary for days outside the month, bold for today.
                    Text(
                        "${day.dayOfMonth}",
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = if (day.isToday) FontWeight.Bold else FontWeight.Normal,
                        color = when {
                            day.isSelected -> Color.White
                            !day.isCurrentMonth -> TriptzColors.textTertiary
                            else -> TriptzColors.textPrimary
                        },
                    )
                }
            }
        }
    }
}

/**
 * Uses the same two tints as the grid's Available and Blocked cells, so a colour change in one
 * place must be copied to the other.
 */
@Composable
internal fun GuideCalendarLegend() {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        listOf(
            TriptzColors.brandGreenTint to "可预约",
            TriptzColors.like.copy(alpha = 0.12f) to "不可预约",
        ).forEach { (color, label) ->
            Box(modifier = Modifier.size(12.dp).clip(RoundedCornerShape(4.dp)).background(color))
            // Each colour swatch is followed by its label in the same row; spacing comes from the
            // row's spacedBy.
            Text(label, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textSecondary)
        }
    }
}

/** The availability calendar: month grid, every rule, and the add / edit / delete sheets. */
@Composable
internal fun GuideCenterCalendarScreen(
    guideRepository: GuideRepository,
    onBack: () -> Unit,
) {
    // Save and delete coroutines run in this scope, so they are cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Captured once, so "today" stays fixed for as long as the screen is composed.
    val today = remember { LocalDate.now() }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Null means the rules are not loaded yet, which is different from an empty list; the raw
    // value is passed on as well.
    val remoteRules = remember { mutableStateOf<List<GuideAvailabilityRule>?>(null) }
    // Null tells the editor to create a new rule; a non-null value makes it edit that rule.
    val editingRule = remember { mutableStateOf<GuideAvailabilityRule?>(null) }
    // The rule that the action and delete dialogs act on.
    val actionRule = remember { mutableStateOf<GuideAvailabilityRule?>(null) }
    // Chooses which dialog is shown; null means none.
    val sheet = remember { mutableStateOf<GuideCenterSheet?>(null) }
    val visibleMonth = remember { mutableStateOf(YearMonth.from(today)) }
    val selectedDate = remember { mutableStateOf<LocalDate?>(null) }
    // Incrementing this restarts the load effect below, which is how every successful save or
    // delete refreshes the list.
    val reloadKey = remember { mutableStateOf(0) }
    // Reruns when the repository or reloadKey changes. On failure the previously loaded rules stay
    // and only the error is set; a success here does not clear an earlier error.
    LaunchedEffect(guideRepository, reloadKey.value) {
        runCatching { guideRepository.getMyGuideCalendarRules() }
            .onSuccess { remoteRules.value = it }
            .onFailure { error -> errorMessage.value = error.toUserMessage("服务日历加载失败") }
    }
    // Before the first load succeeds this is empty, so the header reads 0 rules.
    val activeRules = remoteRules.value.orEmpty()
    // Highest priority first, with ties broken by ascending id. For example, (priority 1, id 7),
    // (3, 5) and (3, 2) sort to (3, 2), (3, 5), (1, 7).
    val sortedRules = activeRules.sortedWith(compareByDescending<GuideAvailabilityRule> { it.priority }.thenBy { it.id })
    // Built from the unsorted rules on every recomposition. With no selected date, today is used
    // as the selection.
    val calendarMonth = buildGuideCalendarMonth(visibleMonth.value, today, selectedDate.value ?: today, activeRules)
    // Sends the system back gesture to onBack instead of the default back handling.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TriptzColors.backgroundSecondary)
            .verticalScroll(rememberScrollState())
            .testTag("guide-center-calendar"),
    ) {
        GuidePageHeader("服务日历", "共 ${activeRules.size} 条规则", "guide-center-calendar-header", onBack)
        GuidePageSurface {
            GuideCenterCalendarContent(
                calendarMonth, errorMessage, editingRule, sheet, visibleMonth, selectedDate, remoteRules.value,
                guideRepository, activeRules, sortedRules, actionRule,
            )
        }
    }
    // Exactly one dialog can show, because all three are chosen from the single sheet value.
    when (sheet.value) {
        // The editor gets editingRule, where null means a new rule. The selected date, or else
        // today, is its default date.
        GuideCenterSheet.CalendarEditor -> GuideCalendarRuleEditor(
            rule = editingRule.value,
            initialDate = selectedDate.value ?: today,
            onDismiss = { sheet.value = null },
            onSave = { request ->
                scope.launch {
                    // On failure the editor stays open with its input intact and the error banner
                    // shows the message.
                    runCatching { guideRepository.upsertMyGuideCalendarRule(request) }
                        .onSuccess {
                            // Closes the editor, clears any old error, then bumps reloadKey to
                            // fetch the rules again.
                            sheet.value = null
                            errorMessage.value = null
                            reloadKey.value++
                        }
                        .onFailure { error -> errorMessage.value = error.toUserMessage("规则保存失败") }
                }
            },
        )
        // Edit copies actionRule into editingRule before it switches to the editor. Delete only
        // switches to the confirm dialog, so actionRule still holds the target.
        GuideCenterSheet.CalendarActions -> AlertDialog(
            onDismissRequest = { sheet.value = null },
            title = { Text(actionRule.value?.toGuideCenterCalendarTitle().orEmpty(), fontWeight = FontWeight.Bold) },
            text = { Text(actionRule.value?.toGuideCenterCalendarSubtitle().orEmpty()) },
            confirmButton = {
                TextButton(
                    onClick = {
                        editingRule.value = actionRule.value
                        sheet.value = GuideCenterSheet.CalendarEditor
                    },
                    modifier = Modifier.testTag("guide-center-calendar-rule-edit"),
                ) { Text("编辑") }
            },
            dismissButton = {
                TextButton(
                    onClick = { sheet.value = GuideCenterSheet.CalendarDelete },
                    modifier = Modifier.testTag("guide-center-calendar-rule-delete"),
                ) { Text("删除", color = TriptzColors.like) }
            },
        )
        // actionRule is read before the dialog closes, and the delete then runs in the background.
        // Success reloads the rules, failure only sets the error, and nothing happens if no rule
        // is targeted.
        GuideCenterSheet.CalendarDelete -> GuideConfirmDialog(
            title = "删除规则？",
            message = "删除后对应时段将不再按此规则展示",
            confirmText = "删除",
            dismissText = "取消",
            onConfirm = {
                val rule = actionRule.value
                sheet.value = null
                if (rule != null) {
                    scope.launch {
                        runCatching { guideRepository.deleteMyGuideCalendarRule(rule.id) }
                            .onSuccess { reloadKey.value++ }
                            .onFailure { error -> errorMessage.value = error.toUserMessage("规则删除失败") }
                    }
                }
            },
            onDismiss = { sheet.value = null },
        )
        else -> Unit
    }
}

/** Add or edit one rule: weekly by weekday, or a single date; hours and priority are checked first. */
@Composable
private fun GuideCalendarRuleEditor(
    rule: GuideAvailabilityRule?,
    initialDate: LocalDate,
    onDismiss: () -> Unit,
    onSave: (UpsertGuideAvailabilityRuleRequest) -> Unit,
) {
    // A new rule defaults to weekly scope, no weekdays, 9 to 18, priority 1 and action 1. These
    // remembers have no keys, but the editor leaves composition whenever sheet changes, so each
    // opening starts from fresh values.
    val ruleScope = remember { mutableStateOf(rule?.ruleScope ?: 1) }
    val weekdayMask = remember { mutableStateOf(rule?.weekdayMask ?: 0) }
    // Keeps the first ten characters of an existing date. Otherwise it uses the ISO yyyy-MM-dd
    // text of initialDate.
    val date = remember { mutableStateOf(rule?.date?.take(10) ?: initialDate.toString()) }
    // Hours and priority are kept as text so that partial or invalid input can be typed; they are
    // parsed only after validation passes.
    val startHour = remember { mutableStateOf(rule?.startHour?.toString() ?: "9") }
    val endHour = remember { mutableStateOf(rule?.endHour?.toString() ?: "18") }
    val priority = remember { mutableStateOf(rule?.priority?.toString() ?: "1") }
    val action = remember { mutableStateOf(rule?.action ?: 1) }
    // Holds errors keyed by GuideCenterEditorFieldKeys; each field looks up its own key. It is
    // replaced on every save attempt.
    val fieldErrors = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (rule == null) "新增规则" else "编辑规则", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("guide-center-calendar-editor")) {
                // Scope 1 is weekly and scope 2 is a single date. Switching keeps the other
                // scope's value in state, but only the active one is sent.
                GuideCalendarChoiceRow(listOf(1 to "每周重复", 2 to "指定日期"), ruleScope.value, "guide-center-calendar-scope") { ruleScope.value = it }
                if (ruleScope.value == 1) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The weekday at index i is bit i, with Monday as bit 0. Tapping 三 (index
                        // 2) flips value 4 through xor, so a second tap clears it.
                        GuideCalendarWeekdayNames.forEachIndexed { index, name ->
                            val bit = 1 shl index
                            // Infix `and` binds tighter than `!=`, so this reads as (mask and bit)
                            // != 0.
                            val selected = weekdayMask.value and bit != 0
                            Text(
                                name,
                                color = if (selected) Color.White else TriptzColors.textPrimary,
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (selected) TriptzColors.brandGreen else TriptzColors.backgroundSecondary)
                                    .clickable { weekdayMask.value = weekdayMask.value xor bit }
                                    .padding(vertical = 6.dp)
                                    .testTag("guide-center-calendar-weekday-$index"),
                            )
                        }
                    }
                    // The weekday-mask error shows under the weekday row, because this field has
                    // no text box of its own.
                    fieldErrors.value[GuideCenterEditorFieldKeys.CalendarWeekdayMask]?.let { Text(it, color = TriptzColors.like, style = MaterialTheme.typography.labelSmall) }
                } else {
                    // The date is free text and is sent trimmed; the validation input built on
                    // save carries no date.
                    OutlinedTextField(date.value, { date.value = it }, label = { Text("日期") }, singleLine = true, modifier = Modifier.testTag("guide-center-calendar-date"))
                }
                // Start hour, end hour and priority share one field composable, and each is given
                // its own error key and test tag.
                GuideCalendarHourField("开始小时", startHour, fieldErrors.value[GuideCenterEditorFieldKeys.CalendarStartHour], "guide-center-calendar-start")
                GuideCalendarHourField("结束小时", endHour, fieldErrors.value[GuideCenterEditorFieldKeys.CalendarEndHour], "guide-center-calendar-end")
                GuideCalendarHourField("优先级", priority, fieldErrors.value[GuideCenterEditorFieldKeys.CalendarPriority], "guide-center-calendar-priority")
                // Action 1 marks the time as bookable and action 2 as not bookable, matching
                // toGuideCenterAvailabilityActionText.
                GuideCalendarChoiceRow(listOf(1 to "可预约", 2 to "不可预约"), action.value, "guide-center-calendar-action") { action.value = it }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val validation = validateGuideCalendarEditorForm(
                        GuideCalendarEditorValidationInput(ruleScope.value.toString(), weekdayMask.value.toString(), startHour.value, endHour.value, priority.value),
                    )
                    fieldErrors.value = validation.fieldErrors
                    if (validation.fieldErrors.isEmpty()) {
                        // Runs only when validation returns no errors. The toInt calls rely on the
                        // validator having rejected non-numeric hour and priority text. Date is
                        // sent only for scope 2, the mask only for scope 1, and id is null for a
                        // new rule.
                        onSave(
                            UpsertGuideAvailabilityRuleRequest(
                                id = rule?.id,
                                ruleScope = ruleScope.value,
                                action = action.value,
                                date = date.value.trim().takeIf { ruleScope.value == 2 },
                                weekdayMask = weekdayMask.value.takeIf { ruleScope.value == 1 },
                                startHour = startHour.value.trim().toInt(),
                                endHour = endHour.value.trim().toInt(),
                                priority = priority.value.trim().toInt(),
                            ),
                        )
                    }
                },
                modifier = Modifier.testTag("guide-center-calendar-save"),
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * A row of pill-shaped choices with the selected value highlighted. Each test tag gets the value
 * as a suffix, for example "guide-center-calendar-scope-2".
 */
@Composable
private fun GuideCalendarChoiceRow(options: List<Pair<Int, String>>, selected: Int, testTag: String, onSelect: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            Text(
                label,
                color = if (value == selected) Color.White else TriptzColors.textPrimary,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (value == selected) TriptzColors.brandGreen else TriptzColors.backgroundSecondary)
                    .clickable { onSelect(value) }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
                    .testTag("$testTag-$value"),
            )
        }
    }
}

/**
 * A single-line text field bound straight to the given state. A non-null error both turns on the
 * error styling and shows the message as supporting text.
 */
@Composable
private fun GuideCalendarHourField(label: String, state: MutableState<String>, error: String?, testTag: String) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        modifier = Modifier.fillMaxWidth().testTag(testTag),
    )
}
