/*
 * Renders the bill editor's body as a composable lambda over a ColumnScope. It shows a payer
 * picker and a row of split-mode chips. Once a split mode is chosen, it also shows a summary line,
 * a balance badge for manual amounts, a preview panel and one input row per participant. Every
 * figure is recomputed on each composition from the bill amount string and the participants' draft
 * strings, and text that does not parse counts as zero. The class keeps no state of its own: edits
 * leave only through the three callbacks, and the screen changes only when the caller passes back
 * new values. In every branch, split modes 1 to 4 mean equal, ratio, headcount and manual-amount
 * splitting.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlin.math.abs

/**
 * Card body of the bill editor: payer choice, split mode chips, split summary and per-participant inputs.
 */
internal class TripBudgetBillingScreenTripBillEditorContentClosure2(
    private val amount: String,
    private val payerUserId: String?,
    private val availableMembers: List<TravelTripMemberItem>,
    private val readOnly: Boolean,
    private val onPayerUserIdChange: (String) -> Unit,
    private val splitMode: Int?,
    private val participants: List<TripBillParticipantDraft>,
    private val onSplitModeChange: (Int) -> Unit,
    private val onParticipantChange: (List<TripBillParticipantDraft>) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    /**
     * FlowRow is an experimental layout API, so the opt-in is needed for it to compile.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // A blank or unparsable amount becomes 0.0 rather than failing, so every later division
        // and preview guard works on a plain number; for example "  300 " parses to 300.0.
        val amountValue = amount.trim().toDoubleOrNull() ?: 0.0
        // When no payer is chosen, the field gets an empty value. Each option pairs a member's
        // userId with their display name, falling back to userName when the display name is blank.
        // Editing is disabled in read-only mode.
        TripSingleChoiceField(
            label = "支付人",
            value = payerUserId.orEmpty(),
            options = availableMembers.map { it.userId to it.displayName.ifBlank { it.userName } },
            testTag = "trip-bill-payer",
            enabled = !readOnly,
            onValueChange = onPayerUserIdChange,
        )
        // The chip content comes from a separate composable object built from the current split
        // mode, the read-only flag and the mode-change callback. It is invoked with this FlowRow's
        // scope, so chips wrap onto new lines with 8dp gaps.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = { TripBudgetBillingScreenTripBillEditorContentClosure2x2(splitMode, readOnly, onSplitModeChange)(this) },
        )
        // With no split mode selected, nothing below the chips is shown: no summary, no previews
        // and no participant inputs.
        if (splitMode != null) {
            val summaryText =
                when (splitMode) {
                    // Equal split shows the per-person average. An empty participant list yields
                    // 0.0 instead of dividing by zero. For example, an amount of 300 with 3
                    // participants gives about 100.
                    1 -> {
                        "当前将按参与成员自动均摊，人均约 ${formatTripMoney(
                            if (participants.isEmpty()) {
                                0.0
                            } else {
                                amountValue / participants.size.toDouble()
                            },
                        )}"
                    }

                    2 -> {
                        // Ratios are summed as doubles, and any unparsable entry counts as 0.0. If
                        // the sum is zero or negative, a prompt to fill in ratios appears instead
                        // of the total.
                        val totalRatio = participants.sumOf { it.ratio.trim().toDoubleOrNull() ?: 0.0 }
                        if (totalRatio <= 0.0) {
                            "请先填写每位成员的比例"
                        } else {
                            "当前比例合计 ${formatTripMoneyNumber(totalRatio)}，系统会按比例自动换算金额"
                        }
                    }

                    3 -> {
                        // Headcounts are summed as integers, and unparsable entries count as 0.
                        // The total is shown as is, even when it is zero.
                        val totalHeadcount = participants.sumOf { it.headcount.trim().toIntOrNull() ?: 0 }
                        "当前人数权重合计 $totalHeadcount"
                    }

                    4 -> {
                        // For manual amounts, diff is the bill amount minus the entered total.
                        // With an amount of 100 and shares of 40 and 50, diff is 10 and the
                        // remaining amount is shown. If the shares exceed the amount, diff is
                        // negative and is passed to the formatter unchanged.
                        val manualTotal = participants.sumOf { it.shareAmount.trim().toDoubleOrNull() ?: 0.0 }
                        val diff = amountValue - manualTotal
                        // A tolerance of 0.01 counts totals within a cent of the amount as
                        // matching, which absorbs floating-point rounding in the sum.
                        if (abs(diff) <= 0.01) {
                            "已填写 ${formatTripMoney(manualTotal)}，与账单金额一致"
                        } else {
                            "已填写 ${formatTripMoney(manualTotal)}，还差 ${formatTripMoney(diff)}"
                        }
                    }

                    else -> {
                        ""
                    }
                }
            // The else branch yields an empty string for unrecognised modes, so this check hides
            // the summary Text for them.
            if (summaryText.isNotBlank()) {
                Text(
                    text = summaryText,
                    style = MaterialTheme.typography.bodySmall,
                    color = TriptzColors.textSecondary,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.testTag("trip-bill-split-summary"),
                )
            }
            // The badge recomputes the manual total with the same 0.01 rule as the summary. The
            // two therefore always agree on whether the shares are balanced.
            if (splitMode == 4) {
                val populatedTotal = participants.sumOf { it.shareAmount.trim().toDoubleOrNull() ?: 0.0 }
                val isBalanced = abs(amountValue - populatedTotal) <= 0.01
                Text(
                    text = if (isBalanced) "分摊金额已对齐，可直接保存" else "分摊金额未对齐，请继续调整",
                    style = MaterialTheme.typography.labelMedium,
                    color = if (isBalanced) TriptzColors.brandGreenDark else TriptzColors.like,
                    fontWeight = FontWeight.SemiBold,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(
                                if (isBalanced) {
                                    // Balanced and unbalanced states differ in text, text colour
                                    // and background, so both must be updated together if the
                                    // styling changes.
                                    TriptzColors.brandGreenTint
                                } else {
                                    Color(0xFFFFF1F2)
                                },
                            )
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                            .testTag("trip-bill-manual-balance-state"),
                )
            }
            // The column's first child is the preview panel, shown only in ratio and headcount
            // modes. After it come one row per participant in list order.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (splitMode == 2 || splitMode == 3) {
                    Column(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp))
                                .background(TriptzColors.backgroundSecondary)
                                .padding(12.dp)
                                .testTag("trip-bill-participant-summary"),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The panel lists every participant's projected share, including ones
                        // still waiting for input.
                        Text(
                            text = "成员分摊预览",
                            style = MaterialTheme.typography.labelMedium,
                            color = TriptzColors.textPrimary,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Each participant is previewed inside the same loop, so the totals are
                        // resummed for every row. That is quadratic in the participant count but
                        // keeps each row self-contained.
                        participants.forEach { draft ->
                            val previewText =
                                when (splitMode) {
                                    // A ratio share is amount × ratio ÷ total. Ratios 1 and 2 on
                                    // an amount of 300 preview as 100 and 200.
                                    2 -> {
                                        val totalRatio =
                                            participants.sumOf { it.ratio.trim().toDoubleOrNull() ?: 0.0 }
                                        val ratio = draft.ratio.trim().toDoubleOrNull() ?: 0.0
                                        // The negated comparisons also send NaN values into the
                                        // waiting branch, because NaN > 0.0 is false. A zero
                                        // ratio, a zero total or a zero amount never reaches the
                                        // division.
                                        if (!(ratio > 0.0) || !(totalRatio > 0.0) || !(amountValue > 0.0)) {
                                            "${draft.displayName} 等待填写比例"
                                        } else {
                                            val preview = (amountValue * ratio) / totalRatio
                                            "${draft.displayName} 预计 ${formatTripMoney(preview)}"
                                        }
                                    }

                                    // A headcount share is amount × headcount ÷ total headcount.
                                    // Headcounts 2 and 1 on an amount of 90 preview as 60 and 30.
                                    3 -> {
                                        val headcount = draft.headcount.trim().toIntOrNull() ?: 0
                                        val totalHeadcount =
                                            participants.sumOf { it.headcount.trim().toIntOrNull() ?: 0 }
                                        // Any non-positive headcount, total or amount shows the
                                        // waiting text instead of dividing.
                                        if (headcount <= 0 || totalHeadcount <= 0 || !(amountValue > 0.0)) {
                                            "${draft.displayName} 等待填写人数"
                                        } else {
                                            val preview = (amountValue * headcount) / totalHeadcount.toDouble()
                                            "${draft.displayName} 预计 ${formatTripMoney(preview)}"
                                        }
                                    }

                                    else -> {
                                        ""
                                    }
                                }
                            // Both the waiting text and the projected share use the same secondary
                            // style.
                            Text(
                                text = previewText,
                                style = MaterialTheme.typography.bodySmall,
                                color = TriptzColors.textSecondary,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
                // This loop builds the editable rows. It runs independently of the preview panel
                // above, so both show the same participants in the same order.
                participants.forEach { draft ->
                    if (splitMode == 1) {
                        // In equal-split mode there is nothing to edit, so each participant gets a
                        // static row instead of an input field.
                        TripBudgetFieldRow(
                            label = draft.displayName,
                            value = "自动均摊",
                            iconSource = TriptzIconSource.Brand(TriptzBrandIcons.SplitBill),
                        )
                    } else {
                        // The label suffix tells the user which draft field the input edits.
                        // Unrecognised modes fall back to the bare display name.
                        val label =
                            when (splitMode) {
                                2 -> "${draft.displayName} 比例"
                                3 -> "${draft.displayName} 人数"
                                4 -> "${draft.displayName} 金额"
                                else -> draft.displayName
                            }
                        // The shown value is the raw draft string, not a parsed number, so partial
                        // input such as "1." survives recomposition.
                        val value =
                            when (splitMode) {
                                2 -> draft.ratio
                                3 -> draft.headcount
                                4 -> draft.shareAmount
                                else -> ""
                            }
                        // The per-row preview repeats the panel's formulas but yields null instead
                        // of a waiting message, so the row shows no preview while input is
                        // incomplete.
                        val previewText =
                            when (splitMode) {
                                2 -> {
                                    val totalRatio =
                                        participants.sumOf { it.ratio.trim().toDoubleOrNull() ?: 0.0 }
                                    val ratio = draft.ratio.trim().toDoubleOrNull() ?: 0.0
                                    if (!(ratio > 0.0) || !(totalRatio > 0.0) || !(amountValue > 0.0)) {
                                        null
                                    } else {
                                        "预计分摊 ${formatTripMoney((amountValue * ratio) / totalRatio)}"
                                    }
                                }

                                3 -> {
                                    val headcount = draft.headcount.trim().toIntOrNull() ?: 0
                                    val totalHeadcount =
                                        participants.sumOf { it.headcount.trim().toIntOrNull() ?: 0 }
                                    if (headcount <= 0 || totalHeadcount <= 0 || !(amountValue > 0.0)) {
                                        null
                                    } else {
                                        "预计分摊 ${formatTripMoney((amountValue * headcount) / totalHeadcount.toDouble())}"
                                    }
                                }

                                // In manual mode, the preview echoes the participant's own entered
                                // amount. Unparsable or negative values give null and hide the
                                // preview.
                                4 -> {
                                    draft.shareAmount
                                        .trim()
                                        .toDoubleOrNull()
                                        ?.takeIf { it >= 0.0 }
                                        ?.let { "已填写 ${formatTripMoney(it)}" }
                                }

                                else -> {
                                    null
                                }
                            }
                        // This preview is tagged with the participant's userId, so each row's
                        // preview can be found on its own.
                        if (previewText != null) {
                            Text(
                                text = previewText,
                                style = MaterialTheme.typography.bodySmall,
                                color = TriptzColors.textSecondary,
                                fontWeight = FontWeight.Medium,
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(14.dp))
                                        .background(TriptzColors.backgroundSecondary)
                                        .padding(horizontal = 12.dp, vertical = 8.dp)
                                        .testTag("trip-bill-participant-preview-${draft.userId}"),
                            )
                        }
                        // The handler is rebuilt whenever the callback, the participant list, this
                        // draft or the mode changes. Without these keys it would keep an old list
                        // and overwrite newer edits with stale data.
                        val onValueChange =
                            remember(onParticipantChange, participants, draft, splitMode) {
                                { nextValue: String ->
                                    onParticipantChange(
                                        participants.map { current ->
                                            if (current.userId != draft.userId) {
                                                // Every other participant is passed through
                                                // unchanged. The whole list is rebuilt, and only
                                                // entries whose userId matches this draft are
                                                // replaced.
                                                current
                                            } else {
                                                when (splitMode) {
                                                    2 -> {
                                                        // Ratio input goes through the same money sanitiser
                                                        // as manual amounts, so it accepts the same decimal
                                                        // format.
                                                        current.copy(ratio = sanitizeMoneyInput(nextValue))
                                                    }

                                                    3 -> {
                                                        // Headcount keeps only digit characters, so input
                                                        // such as "-2" or "2人" is stored as "2".
                                                        current.copy(
                                                            headcount =
                                                                nextValue.filter(Char::isDigit),
                                                        )
                                                    }

                                                    4 -> {
                                                        current.copy(shareAmount = sanitizeMoneyInput(nextValue))
                                                    }

                                                    else -> {
                                                        // Unrecognised modes leave the entry untouched,
                                                        // although a new list is still passed to the
                                                        // callback.
                                                        current
                                                    }
                                                }
                                            }
                                        },
                                    )
                                }
                            }
                        // The field is tagged with the participant's userId and disabled in
                        // read-only mode, matching the payer picker.
                        TripBudgetEditableField(
                            label = label,
                            value = value,
                            onValueChange = onValueChange,
                            icon = TriptzIconSource.Brand(TriptzBrandIcons.SplitBill),
                            testTag = "trip-bill-participant-${draft.userId}",
                            keyboardType =
                                if (splitMode == 3) {
                                    // Headcount is a whole number, so it gets the numeric
                                    // keyboard; ratios and amounts get the decimal keyboard.
                                    KeyboardType.Number
                                } else {
                                    KeyboardType.Decimal
                                },
                            enabled = !readOnly,
                        )
                    }
                }
            }
        }
    }
}
