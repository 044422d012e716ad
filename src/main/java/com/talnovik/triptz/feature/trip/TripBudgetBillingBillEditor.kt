/*
 * Renders the bill form and drives the two-step occurred-at picker and the travel-date picker.
 * TripBillEditorContent keeps the picker state locally (pending date, current stage, travel-date
 * flag) and passes those holders, with the field values and callbacks, to three card bodies;
 * whichever dialog the state selects is drawn after the cards. Confirming the date step only
 * stores the date and moves to the time step, and only the time step reports a value through
 * onOccurredAt, as an ISO instant built in the device time zone. TripOccurredAtTimeDialog seeds
 * its hour and minute from the previous time, and its body class edits them with wrapping
 * steppers.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Bill form, also used read-only for the bill detail. Picking the occurred-at time runs in two
 * steps, a date dialog then a time dialog.
 */
@Composable
internal fun TripBillEditorContent(
    trip: TripSummary,
    receipts: List<TripReceiptPreview>,
    members: List<TravelTripMemberItem>,
    payerUserId: String?,
    onPayerChange: (String) -> Unit,
    payerName: String?,
    occurredAt: String,
    onOccurredAt: (String) -> Unit,
    travelDate: String,
    onTravelDate: (String) -> Unit,
    subjectCode: String,
    onSubject: (String) -> Unit,
    amount: String,
    onAmount: (String) -> Unit,
    paymentMethodCode: String,
    onPaymentMethod: (String) -> Unit,
    remark: String,
    onRemark: (String) -> Unit,
    splitMode: Int?,
    onSplitMode: (Int) -> Unit,
    participants: List<TripBillParticipantDraft>,
    onParticipants: (List<TripBillParticipantDraft>) -> Unit,
    onOpenReceipts: () -> Unit,
    readOnly: Boolean,
) {
    // Holds the chosen date between the date step and the time step. It starts at today's date,
    // not at the date in occurredAt, so the date dialog always opens on today.
    val occurredAtPendingDate = remember { mutableStateOf(LocalDate.now()) }
    // Null means no occurred-at dialog is showing. The first card body receives this MutableState,
    // so a tap there can start the flow.
    val occurredAtPickingStage = remember { mutableStateOf<TripOccurredAtPickingStage?>(null) }
    val showTravelDatePicker = remember { mutableStateOf(false) }
    TripPanelCard(title = "账单信息") {
        // Passes the state holders themselves, not their values, so the card body can change them;
        // the resulting lambda is invoked on the card's content scope.
        TripBudgetBillingScreenTripBillEditorContentClosure(
            occurredAt, readOnly, occurredAtPendingDate, occurredAtPickingStage, travelDate, showTravelDatePicker,
            subjectCode, onSubject, amount, onAmount, paymentMethodCode, onPaymentMethod, remark, onRemark, trip,
        )(this)
    }
    // The payer subtitle appears only when payerName is non-null.
    TripPanelCard(title = "支付与分摊", subtitle = payerName?.let { "支付人：$it" }) {
        TripBudgetBillingScreenTripBillEditorContentClosure2(
            amount, payerUserId, members, readOnly, onPayerChange, splitMode, participants, onSplitMode, onParticipants,
        )(this)
    }
    TripPanelCard(title = "凭证") {
        TripBudgetBillingScreenTripBillEditorContentClosure3(readOnly, receipts, onOpenReceipts)(this)
    }
    when (occurredAtPickingStage.value) {
        // Confirming stores the date and advances to the time step without calling onOccurredAt.
        // Dismissing at either step drops the pending change and leaves occurredAt as it was.
        TripOccurredAtPickingStage.Date -> TripDatePickerDialog(
            initialDate = occurredAtPendingDate.value,
            onDismiss = { occurredAtPickingStage.value = null },
            onConfirm = { date ->
                occurredAtPendingDate.value = date
                occurredAtPickingStage.value = TripOccurredAtPickingStage.Time
            },
            confirmTestTag = "trip-bill-occurred-date-confirm",
            dismissTestTag = "trip-bill-occurred-date-dismiss",
        )
        // Seeds the time step from the existing value converted to the device zone. For example,
        // an instant at 04:30Z in a UTC+8 zone gives "12:30". An empty or unparsable occurredAt
        // falls back to "12:00".
        TripOccurredAtPickingStage.Time -> TripOccurredAtTimeDialog(
            selectedDate = occurredAtPendingDate.value,
            selectedTime = occurredAt.toTripInstantOrNull()?.atZone(ZoneId.systemDefault())?.toLocalTime()
                ?.let { "%02d:%02d".format(it.hour, it.minute) } ?: "12:00",
            onDismiss = { occurredAtPickingStage.value = null },
            onConfirm = { iso ->
                onOccurredAt(iso)
                occurredAtPickingStage.value = null
            },
        )
        null -> Unit
    }
    if (showTravelDatePicker.value) {
        // A travelDate that is not an ISO date such as 2024-05-01 falls back to the trip's default
        // bill date. The confirmed date is written back in the same ISO form by
        // LocalDate.toString.
        TripDatePickerDialog(
            initialDate = runCatching { LocalDate.parse(travelDate) }.getOrNull()
                ?: LocalDate.parse(trip.defaultBillTravelDate()),
            onDismiss = { showTravelDatePicker.value = false },
            onConfirm = { date ->
                onTravelDate(date.toString())
                showTravelDatePicker.value = false
            },
            confirmTestTag = "trip-bill-travel-date-confirm",
            dismissTestTag = "trip-bill-travel-date-dismiss",
        )
    }
}

/**
 * Wraps the Material3 date picker. The confirm and dismiss buttons are drawn by helper classes
 * that receive the state, initialDate and the test tags.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TripDatePickerDialog(
    initialDate: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
    confirmTestTag: String,
    dismissTestTag: String,
) {
    // The Material3 picker reads selected millis as UTC, so the date is converted at UTC midnight
    // so it is not shifted by the device zone. The state is remembered, so a later initialDate
    // does not reset it.
    val datePickerState = rememberDatePickerState(
        initialSelectedDateMillis = initialDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TripBudgetBillingScreenTripDatePickerDialogClosure(onConfirm, datePickerState, initialDate, confirmTestTag)() },
        dismissButton = { TripBudgetBillingScreenTripDatePickerDialogClosure2(onDismiss, dismissTestTag)() },
    ) {
        DatePicker(state = datePickerState)
    }
}

/** Time step of the occurred-at picker; confirms the picked date and time as a UTC instant. */
@Composable
internal fun TripOccurredAtTimeDialog(
    selectedDate: LocalDate,
    selectedTime: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // LocalTime.parse accepts "HH:mm". Anything it rejects, including the "12:00" fallback's
    // absence, lands on noon.
    val initial = runCatching { LocalTime.parse(selectedTime) }.getOrNull() ?: LocalTime.NOON
    // Keyed on selectedTime, so the steppers keep their edits across recompositions and reset only
    // when a different original time arrives.
    val selectedHour = remember(selectedTime) { mutableStateOf(initial.hour) }
    val selectedMinute = remember(selectedTime) { mutableStateOf(initial.minute) }
    Dialog(onDismissRequest = onDismiss) {
        TripBudgetBillingScreenTripOccurredAtTimeDialogClosure(
            selectedDate, selectedTime, selectedHour, selectedMinute, onDismiss, onConfirm,
        )()
    }
}

/** Body of the time dialog: hour and minute steppers, then cancel and confirm. */
internal class TripBudgetBillingScreenTripOccurredAtTimeDialogClosure1x1(
    private val selectedDate: LocalDate,
    private val selectedTime: String,
    private val selectedHour: MutableState<Int>,
    private val selectedMinute: MutableState<Int>,
    private val onDismiss: () -> Unit,
    private val onConfirm: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("选择消费时间", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = TriptzColors.textPrimary)
            // Shows the pending date and the original time so the user can compare them while
            // stepping.
            Text("$selectedDate · 原时间 $selectedTime", style = MaterialTheme.typography.labelSmall, color = TriptzColors.textSecondary)
            // The modulo values keep hours in 0..23 and minutes in 0..59.
            Stepper("时", selectedHour, 24, "trip-bill-occurred-hour")
            Stepper("分", selectedMinute, 60, "trip-bill-occurred-minute")
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TextButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text("取消") }
                // Builds the local time in the device zone and sends it as a UTC ISO instant. For
                // example, 12:30 in UTC+8 becomes an instant ending in T04:30:00Z. This button
                // does not close the dialog itself; the caller's onConfirm does that.
                TextButton(
                    onClick = {
                        onConfirm(
                            selectedDate.atTime(selectedHour.value, selectedMinute.value)
                                .atZone(ZoneId.systemDefault()).toInstant().toString(),
                        )
                    },
                    modifier = Modifier.weight(1f).testTag("trip-bill-occurred-time-confirm"),
                ) { Text("确定") }
            }
        }
    }

    @Composable
    private fun Stepper(unit: String, value: MutableState<Int>, modulo: Int, testTag: String) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Adding modulo before subtracting keeps the value non-negative, because Kotlin's %
            // keeps the sign of the dividend: (0 + 24 − 1) % 24 = 23, where (0 − 1) % 24 would
            // give −1.
            Text("−", modifier = Modifier.clickable { value.value = (value.value + modulo - 1) % modulo }.padding(12.dp).testTag("$testTag-minus"))
            // Zero-pads to two digits, so 5 shows as "05".
            Text("%02d $unit".format(value.value), modifier = Modifier.weight(1f), color = TriptzColors.textPrimary)
            Text("+", modifier = Modifier.clickable { value.value = (value.value + 1) % modulo }.padding(12.dp).testTag("$testTag-plus"))
        }
    }
}
