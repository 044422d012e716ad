package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors
import java.util.Locale

// State helpers of the settlement screen's remembered state.
internal fun setPage(state: MutableState<TripSettlementPage>, value: TripSettlementPage) {
    state.value = value
}

internal fun writeBillDetails(state: MutableState<TripSettlementBillDetailsUiState>, value: TripSettlementBillDetailsUiState) {
    state.value = value
}

internal fun setMemberDisplayNames(state: MutableState<Map<String, String>>, value: Map<String, String>) {
    state.value = value
}

internal fun getMemberDisplayNames(state: MutableState<Map<String, String>>): Map<String, String> = state.value

internal fun setPreviewLines(state: MutableState<List<TripSettlementLinePreview>?>, value: List<TripSettlementLinePreview>) {
    state.value = value
}

internal fun setResolvedCurrentUserId(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun getResolvedCurrentUserId(state: MutableState<String?>): String? = state.value

internal fun setSnapshots(state: MutableState<List<TripSettlementSnapshotPreview>?>, value: List<TripSettlementSnapshotPreview>) {
    state.value = value
}

internal fun getActiveSnapshotId(state: MutableState<String?>): String? = state.value

internal fun setActiveSnapshotId(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun getDetailDialogSnapshotId(state: MutableState<String?>): String? = state.value

internal fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setErrorMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setDetailDialogState(state: MutableState<TripSettlementBillDetailsUiState>, value: TripSettlementBillDetailsUiState) {
    state.value = value
}

internal fun getDetailDialogState(state: MutableState<TripSettlementBillDetailsUiState>): TripSettlementBillDetailsUiState = state.value

/**
 * Body of the bill details dialog: the constrained list of my bills with its close button.
 */
@Composable
internal fun TripSettlementBillDetailsBody(
    onDismiss: () -> Unit,
    loading: Boolean,
    details: List<TripSettlementBillDetailPreview>,
) {
    BoxWithConstraints {
        TripSettlementScreenTripSettlementBillDetailsDialogClosure1x1(onDismiss, loading, details)(this)
    }
}

// One bill of my settlement details, drawn by the dialog's item card.
@Composable
internal fun LazyItemScope.TripSettlementBillDetailItem(detail: TripSettlementBillDetailPreview) {
    TripSettlementScreenTripSettlementBillDetailsDialogInvokeLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure1x1x9x8x7x6x5x4(listOf(detail))(this, 0)
}

/**
 * A ledger preview in minor currency units: one line per member, with the source lines that
 * carry each member's currency.
 */
internal data class TripSettlementPreview(
    val currencyCode: String,
    val lines: List<TripSettlementLedgerLine>,
    val sourceLinesByMemberId: Map<String, List<TripSettlementLedgerSourceLine>>? = null,
)

internal data class TripSettlementLedgerLine(
    val memberId: String,
    val memberName: String,
    val sourceStatus: TripSettlementLedgerStatus,
    val paidText: String,
    val owedText: String,
    val netMinor: Long,
)

internal data class TripSettlementLedgerSourceLine(val currencyCode: String?)

internal enum class TripSettlementLedgerStatus(val label: String) {
    Pending("待确认"),
    Confirmed("已确认"),
    Paid("已支付"),
}

// Formats minor units with the currency code, e.g. 12345 and "CNY" give "CNY 123.45".
internal fun formatCurrencyMinorWithCode(amountMinor: Long, currencyCode: String): String =
    "$currencyCode ${String.format(Locale.US, "%.2f", amountMinor / 100.0)}"

/**
 * A compact row: title and subtitle on the left, the amount and its note on the right.
 */
@Composable
internal fun TripCompactBudgetRow(
    title: String,
    subtitle: String,
    amountText: String,
    amountColor: Color,
    amountDetail: String,
    testTag: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(TriptzColors.backgroundPrimary.copy(alpha = 0.42f))
            .padding(14.dp)
            .testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = TriptzColors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = TriptzColors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(amountText, color = amountColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            Text(amountDetail, color = TriptzColors.textTertiary, style = MaterialTheme.typography.labelSmall)
        }
    }
}
