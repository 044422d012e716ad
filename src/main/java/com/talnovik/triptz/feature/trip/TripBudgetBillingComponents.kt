/*
 * Builds the budget and bill screens and the small form widgets they share. TripBudgetContent
 * derives the overview figures from the total and spent amounts and draws one
 * TripBudgetLineReadonlyCard per line. Each card pulses its border when it is the line just saved.
 * A long press on a card reports the line plus a TripContextMenuAnchor up through onLongPress, and
 * the caller can then show TripContextMenu at that window position. The bill list, bill rows,
 * budget-line editor, receipt library and field widgets take plain values and callbacks and keep
 * no state of their own except focus and animation. Several card bodies are delegated to helper
 * classes that receive the same arguments.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIcon
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors

/** Budget page: the overview of total, spent and remaining, then one card per budget line. */
@Composable
internal fun TripBudgetContent(
    trip: TripSummary,
    totalBudget: Double,
    spent: Double,
    lines: List<TripBudgetLinePreview>,
    recentlySavedLineId: String?,
    onAdd: () -> Unit,
    onLongPress: (TripBudgetLinePreview, TripContextMenuAnchor) -> Unit,
) {
    // Negative when spending exceeds the budget; the negative figure is shown as is.
    val remaining = totalBudget - spent
    // The percentage is truncated by toInt and can go past 100. For example, 333 spent of 1000
    // gives 33, and 1500 spent of 1000 gives 150. A zero or negative total yields 0 and avoids
    // dividing by zero.
    val usedPercent = if (totalBudget > 0.0) (spent * 100.0 / totalBudget).toInt() else 0
    // A total of zero or less counts as unset. Both the subtitle and the "已使用" caption depend on
    // totalBudget > 0.
    TripPanelCard(
        title = "总预算",
        subtitle = if (totalBudget > 0.0) formatTripMoney(totalBudget) else "暂未设置",
        helper = trip.dateRange,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TripMetricTile("已支出", formatTripMoney(spent), modifier = Modifier.weight(1f).testTag("trip-budget-spent"))
            TripMetricTile(
                "剩余",
                formatTripMoney(remaining),
                caption = if (totalBudget > 0.0) "已使用 $usedPercent%" else null,
                modifier = Modifier.weight(1f).testTag("trip-budget-remaining"),
            )
        }
    }
    TripPanelCard(title = "分类预算", helper = "长按分类可编辑或删除") {
        // The add entry appears only in the empty state. Once lines exist, adding has to come from
        // onAdd wired elsewhere.
        if (lines.isEmpty()) {
            TripEmptyInlineNotice("还没有预算分类", "先新增一个分类。")
            TripBudgetEntryRow("新增分类", "按分类设置预算和提醒阈值", TriptzIconSource.Brand(TriptzBrandIcons.Plus), "trip-budget-empty-add", onAdd)
        } else {
            // Only the line whose id equals recentlySavedLineId is highlighted. Each card's anchor
            // is paired with its own line before it goes up.
            lines.forEach { line ->
                TripBudgetLineReadonlyCard(
                    line = line,
                    highlight = line.id == recentlySavedLineId,
                    onLongPress = { anchor -> onLongPress(line, anchor) },
                )
            }
        }
    }
}

/** One budget line; a long press reports where it happened so the menu can open there. */
@Composable
internal fun TripBudgetLineReadonlyCard(
    line: TripBudgetLinePreview,
    highlight: Boolean,
    onLongPress: (TripContextMenuAnchor) -> Unit,
) {
    // Progress feeds the border alpha as 0.6 × progress, so at 0 the border is invisible.
    val pulseProgress = remember { Animatable(0f) }
    // Keyed on highlight, so a change restarts the effect and cancels any pulse still running.
    LaunchedEffect(highlight) { TripBudgetBillingScreenTripBudgetLineReadonlyCardClosure1x1(highlight, pulseProgress)(this) }
    val haptic: HapticFeedback = LocalHapticFeedback.current
    // Updated on every layout pass and handed to the long-press handler together with the press,
    // so the handler has the card's window position available.
    val cardTopLeftInWindow = remember { mutableStateOf(Offset.Zero) }
    // A budget of zero or less counts as 0% used, avoiding a division by zero.
    val usedRatio = if (line.budgetAmount > 0.0) line.usedAmount / line.budgetAmount else 0.0
    // The threshold is a percentage, and 0 turns the warning off. For example, 80 used of 100 with
    // threshold 80 gives 80 ≥ 80, so the amount is drawn in the warning colour.
    val overThreshold = line.threshold > 0f && usedRatio * 100.0 >= line.threshold
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(TriptzColors.backgroundSecondary)
            .border(2.dp, TriptzColors.brandGreen.copy(alpha = 0.6f * pulseProgress.value), RoundedCornerShape(16.dp))
            .onGloballyPositioned { cardTopLeftInWindow.value = it.positionInWindow() }
            .pointerInput(line.id) { TripBudgetBillingScreenTripBudgetLineReadonlyCardClosure2x2x1(haptic, onLongPress, cardTopLeftInWindow)(this) }
            .padding(12.dp)
            .testTag("trip-budget-line-${line.id}"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(line.subject, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, color = TriptzColors.textPrimary)
            Text(
                "${formatTripMoney(line.usedAmount)} / ${formatTripMoney(line.budgetAmount)}",
                style = MaterialTheme.typography.labelMedium,
                color = if (overThreshold) TriptzColors.like else TriptzColors.textSecondary,
            )
        }
        // Joins the threshold (truncated to a whole number) and a non-blank remark with " · ", for
        // example "提醒阈值 80% · 住宿". If both are missing, the string is empty and no line is drawn.
        val detail = listOfNotNull(
            line.threshold.takeIf { it > 0f }?.let { "提醒阈值 ${it.toInt()}%" },
            line.remark.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
        if (detail.isNotBlank()) {
            Text(detail, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textTertiary)
        }
    }
}

@Composable
internal fun TripTotalBudgetEditorContent(amount: String, onAmountChange: (String) -> Unit) {
    TripPanelCard(title = "总预算", helper = "用于对比已支出金额") {
        TripBudgetBillingScreenTripTotalBudgetEditorContentClosure(amount, onAmountChange)(this)
    }
}

@Composable
internal fun TripBillListContent(
    bills: List<TripBillPreview>,
    currentUserId: String?,
    currentUserName: String,
    currentDisplayName: String,
    receiptCount: Int,
    onOpenSettlement: () -> Unit,
    onOpenReceipts: () -> Unit,
    onOpenNewBill: () -> Unit,
    onOpenBillDetail: (TripBillPreview) -> Unit,
    onUpdateBill: (TripBillPreview) -> Unit,
    onDeleteBill: (TripBillPreview) -> Unit,
) {
    // The subtitle counts every bill and sums all amounts, with no filtering by payer or
    // participant.
    TripPanelCard(title = "账单汇总", subtitle = "共 ${bills.size} 笔，合计 ${formatTripMoney(bills.sumOf { it.amount })}") {
        TripBudgetEntryRow("AA 结算", "查看成员应收应付", TriptzIconSource.Brand(TriptzBrandIcons.SplitBill), "trip-bill-open-settlement", onOpenSettlement)
        TripBudgetEntryRow("凭证库", "凭证库 $receiptCount 个文件", TriptzIconSource.Brand(TriptzBrandIcons.Upload), "trip-bill-open-receipts", onOpenReceipts)
        TripBudgetEntryRow("新增账单", "记录一笔支出并设置分摊", TriptzIconSource.Brand(TriptzBrandIcons.Plus), "trip-bill-new", onOpenNewBill)
    }
    TripPanelCard(title = "账单明细") {
        // The detail card body gets the current user's id and names together with the row
        // callbacks.
        TripBudgetBillingScreenTripBillListContentClosure2(
            bills, currentUserId, currentUserName, currentDisplayName, onOpenBillDetail, onUpdateBill, onDeleteBill,
        ).content(this)
    }
}

@Composable
internal fun TripBillRow(
    bill: TripBillPreview,
    editable: Boolean,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // The whole row opens the detail. The inner edit and delete texts have their own clickable,
    // which consumes the tap, so tapping them does not also open the row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(TriptzColors.backgroundSecondary)
            .clickable(onClick = onOpen)
            .padding(12.dp)
            .testTag("trip-bill-row-${bill.id}"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(bill.subject, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, color = TriptzColors.textPrimary)
            Text(formatTripMoney(bill.amount), fontWeight = FontWeight.Bold, color = TriptzColors.textPrimary)
        }
        // Payer, split mode and the occurred-at time are shown on one line, with the time
        // formatted for display from its UTC value.
        Text(
            "${bill.payer} 支付 · ${bill.splitMode} · ${bill.occurredAtUtc.toTripOccurredAtDisplayText()}",
            style = MaterialTheme.typography.labelSmall,
            color = TriptzColors.textSecondary,
        )
        // Edit and delete are drawn only when editable is true; otherwise the row can only be
        // opened.
        if (editable) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("编辑", color = TriptzColors.brandGreenDark, style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.clickable(onClick = onEdit).testTag("trip-bill-edit-${bill.id}"))
                Text("删除", color = TriptzColors.danger, style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.clickable(onClick = onDelete).testTag("trip-bill-delete-${bill.id}"))
            }
        }
    }
}

@Composable
internal fun TripBudgetLineEditorDialog(
    lines: List<TripBudgetLinePreview>,
    editingId: String?,
    subject: String,
    onSubject: (String) -> Unit,
    amount: String,
    onAmount: (String) -> Unit,
    threshold: String,
    onThreshold: (String) -> Unit,
    remark: String,
    onRemark: (String) -> Unit,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    saving: Boolean,
) {
    // The saving flag goes to the dialog body along with both callbacks.
    Dialog(onDismissRequest = onDismiss) {
        TripBudgetBillingScreenTripBudgetLineEditorDialogClosure(
            editingId, lines, subject, onSubject, amount, onAmount, threshold, onThreshold, remark, onRemark,
            saving, onDismiss, onSave,
        )()
    }
}

@Composable
internal fun TripBudgetLineEditorContent(
    lines: List<TripBudgetLinePreview>,
    editingId: String?,
    subject: String,
    onSubject: (String) -> Unit,
    amount: String,
    onAmount: (String) -> Unit,
    threshold: String,
    onThreshold: (String) -> Unit,
    remark: String,
    onRemark: (String) -> Unit,
) {
    // Remembered for the editor's lifetime, so the same requester survives recompositions.
    val budgetCategoryFocusRequester = remember { FocusRequester() }
    // Re-runs when editingId changes, for example when switching from adding a line to editing
    // one, with the new id and the focus requester.
    LaunchedEffect(editingId) {
        TripBudgetBillingScreenTripBudgetLineEditorContentClosure1x1(editingId, budgetCategoryFocusRequester)(this)
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Passes the line being edited, or null when adding or when no line has that id.
        TripBudgetBillingScreenTripBudgetLineEditorContentClosure2(
            subject, lines, editingId, budgetCategoryFocusRequester, lines.firstOrNull { it.id == editingId },
            onSubject, amount, onAmount, threshold, onThreshold, remark, onRemark,
        )(this)
    }
}

@Composable
internal fun TripBudgetActionButton(
    title: String,
    icon: TriptzIconSource,
    filled: Boolean,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(if (filled) TriptzColors.brandGreen else TriptzColors.brandGreenTint)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp)
            .testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One colour serves both icon and label: white on the filled green background, dark green
        // on the light tint.
        val tint = if (filled) Color.White else TriptzColors.brandGreenDark
        TriptzIcon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = tint)
        Text(title, color = tint, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Draws a read-only field that opens a picker when tapped. When enabled is false, taps are ignored
 * and supportingText is hidden. contentDescription is used only as the test tag, and the icon
 * itself has no description.
 */
@Composable
internal fun TripPickerField(
    label: String,
    value: String,
    icon: TriptzIconSource,
    contentDescription: String,
    supportingText: String?,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = TriptzColors.textSecondary)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(TriptzColors.backgroundSecondary)
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 12.dp)
                .testTag(contentDescription),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TriptzIcon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = TriptzColors.textSecondary)
            Text(value, color = TriptzColors.textPrimary, modifier = Modifier.weight(1f))
        }
        supportingText?.takeIf { enabled }?.let {
            Text(it, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textTertiary)
        }
    }
}

/**
 * Draws a single-choice chip field. helperText is shown whether or not the field is enabled,
 * unlike TripPickerField's supporting text.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TripSingleChoiceField(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    testTag: String,
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    helperText: String? = null,
    onValueChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.testTag(testTag)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = TriptzColors.textSecondary)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TripBudgetBillingScreenTripSingleChoiceFieldClosure1x2(options, value, focusRequester, enabled, onValueChange, testTag)(this)
        }
        helperText?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textTertiary) }
    }
}

@Composable
internal fun TripBudgetEditableField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    icon: TriptzIconSource,
    testTag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    minLines: Int = 1,
    enabled: Boolean = true,
    placeholder: String? = null,
    suffixText: String? = null,
    helperText: String? = null,
) {
    // Optional slots are passed as null when their text is null, so the field leaves them out
    // rather than drawing empty text. The field is single-line only when minLines is 1 or less.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().testTag(testTag),
        enabled = enabled,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = { TriptzIcon(icon, contentDescription = null, modifier = Modifier.size(18.dp)) },
        suffix = suffixText?.let { { Text(it) } },
        supportingText = helperText?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = minLines <= 1,
        minLines = minLines,
        shape = RoundedCornerShape(14.dp),
    )
}

/**
 * Draws a static label-and-value row with no click handling.
 */
@Composable
internal fun TripBudgetFieldRow(label: String, value: String, iconSource: TriptzIconSource) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TriptzIcon(iconSource, contentDescription = null, modifier = Modifier.size(18.dp), tint = TriptzColors.textSecondary)
        Text(label, modifier = Modifier.weight(1f), color = TriptzColors.textPrimary)
        Text(value, style = MaterialTheme.typography.labelMedium, color = TriptzColors.textSecondary)
    }
}

/**
 * Draws a tappable navigation row ending in a chevron. The test tag is on the whole row.
 */
@Composable
internal fun TripBudgetEntryRow(
    title: String,
    subtitle: String,
    icon: TriptzIconSource,
    testTag: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(TriptzColors.backgroundSecondary)
            .clickable(onClick = onClick)
            .padding(12.dp)
            .testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TriptzIcon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = TriptzColors.brandGreenDark)
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold, color = TriptzColors.textPrimary)
            Text(subtitle, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textSecondary)
        }
        TriptzIcon(TriptzIconSource.Brand(TriptzBrandIcons.ChevronRight), contentDescription = null, modifier = Modifier.size(16.dp), tint = TriptzColors.textTertiary)
    }
}

/**
 * The delete action is drawn only when onDelete is non-null, so passing null gives a read-only
 * row.
 */
@Composable
internal fun TripReceiptRow(receipt: TripReceiptPreview, onDelete: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(TriptzColors.backgroundSecondary)
            .padding(12.dp)
            .testTag("trip-receipt-${receipt.id}"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(receipt.fileName, fontWeight = FontWeight.SemiBold, color = TriptzColors.textPrimary)
            Text(receipt.detail, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textSecondary)
        }
        onDelete?.let {
            Text("删除", color = TriptzColors.danger, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.clickable(onClick = it).testTag("trip-receipt-delete-${receipt.id}"))
        }
    }
}

@Composable
internal fun TripReceiptPickerContent(
    receipts: List<TripReceiptPreview>,
    uploading: Boolean,
    canWrite: Boolean,
    onUpload: () -> Unit,
    onDelete: (TripReceiptPreview) -> Unit,
) {
    // canWrite and uploading go to the body together with both callbacks.
    TripPanelCard(title = "凭证库", subtitle = "共 ${receipts.size} 个文件") {
        TripBudgetBillingScreenTripReceiptPickerContentClosure(canWrite, uploading, onUpload, receipts, onDelete)(this)
    }
}

/** Menu of [actions] opened at the long-press point held in [anchor] (window pixels). */
@Composable
internal fun TripContextMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    actions: List<TripContextMenuAction>,
    anchor: TripContextMenuAnchor? = null,
) {
    // Returns before anything is remembered, so each opening builds a fresh position provider.
    if (!expanded) return
    val target = anchor ?: TripContextMenuAnchor()
    // Rebuilt whenever the anchor changes, so a press at a new point moves the menu.
    val positionProvider = remember(target) {
        object : PopupPositionProvider {
            /**
             * Ignores anchorBounds and places the popup from the stored press point alone.
             */
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // With alignAbovePress, the popup's bottom edge sits at the press y; otherwise its
                // top edge does.
                val y = if (target.alignAbovePress) target.offsetPx.y - popupContentSize.height else target.offsetPx.y
                // Clamps the popup inside the window. For example, with a window width of 1080, a
                // popup width of 400 and x = 900, x becomes 680. coerceAtLeast(0) keeps the upper
                // bound from going below the lower one when the popup is larger than the window,
                // which would make coerceIn throw; the position is then pinned to 0.
                return IntOffset(
                    target.offsetPx.x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
                    y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
                )
            }
        }
    }
    // A focusable popup receives the back press and outside taps, and both route to onDismiss.
    Popup(popupPositionProvider = positionProvider, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        Surface(shape = RoundedCornerShape(14.dp), color = Color.White, shadowElevation = 6.dp, modifier = Modifier.widthIn(min = 140.dp)) {
            Column(modifier = Modifier.padding(vertical = 6.dp)) {
                // Each action runs its own onClick. The menu does not dismiss itself, so closing
                // after an action is left to that callback or the caller.
                actions.forEach { action ->
                    Text(
                        action.label,
                        color = if (action.destructive) TriptzColors.danger else TriptzColors.textPrimary,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = action.onClick)
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                            .testTag(action.testTag),
                    )
                }
            }
        }
    }
}
