/*
 * Renders the bill editor's main form into a column as six fields in a fixed order: two pickers, a
 * category choice, amount, payment method and remark. Values arrive as plain strings and each edit
 * goes back out through its callback, so the class holds no state of its own. The two pickers do
 * not change the values themselves. They only write into MutableState holders owned by the caller,
 * and whatever reads those holders does the actual picking. A true readOnly disables every field.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIconSource
import java.time.LocalDate
import java.time.ZoneId

/**
 * Main form card of the bill editor: occurred-at time, travel date, category,
 * amount, payment method and remark.
 */
internal class TripBudgetBillingScreenTripBillEditorContentClosure(
    private val occurredAt: String,
    private val readOnly: Boolean,
    private val occurredAtPendingDate: MutableState<LocalDate>,
    private val occurredAtPickingStage: MutableState<TripOccurredAtPickingStage?>,
    private val travelDate: String,
    private val showTravelDatePicker: MutableState<Boolean>,
    private val subjectCode: String,
    private val onSubjectCodeChange: (String) -> Unit,
    private val amount: String,
    private val onAmountChange: (String) -> Unit,
    private val paymentMethodCode: String,
    private val onPaymentMethodCodeChange: (String) -> Unit,
    private val remark: String,
    private val onRemarkChange: (String) -> Unit,
    private val trip: TripSummary
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(scope: ColumnScope) {
      TripPickerField(
         label = "消费时间",
         value = occurredAt.toTripOccurredAtDisplayText(),
         icon = TriptzIconSource.Brand(TriptzBrandIcons.Clock),
         contentDescription = "trip-bill-occurred-at",
         supportingText = "默认记为当前时间，点按后可改成实际消费日期",
         enabled = !readOnly,
         onClick = remember(occurredAtPendingDate, occurredAt, occurredAtPickingStage) {
            {
               // Start picking from the current value's local date, or today if it can't be parsed
               occurredAtPendingDate.value =
                  occurredAt.toTripInstantOrNull()?.atZone(ZoneId.systemDefault())?.toLocalDate() ?: LocalDate.now()
               // The pending date is written before the stage is set, so the picker starts from
               // the date seeded above.
               occurredAtPickingStage.value = TripOccurredAtPickingStage.Date
            }
         }
      )
      // A blank travelDate only shows trip.defaultBillTravelDate() as text. Nothing is sent back
      // through a callback, so the stored value stays blank until a date is picked.
      TripPickerField(
         label = "记账日期",
         value = if (travelDate.isBlank()) trip.defaultBillTravelDate() else travelDate,
         icon = TriptzIconSource.Brand(TriptzBrandIcons.Calendar),
         contentDescription = "trip-bill-travel-date",
         supportingText = "优先选择本次行程内的实际消费日期",
         enabled = !readOnly,
         onClick = remember(showTravelDatePicker) { { showTravelDatePicker.value = true } }
      )
      // The options are built as code-to-title pairs, so subjectCode and onSubjectCodeChange work
      // with codes, not titles. The list is mapped again on every recomposition.
      TripSingleChoiceField(
         label = "支出分类",
         value = subjectCode,
         options = tripBudgetCategoryOptions.map { it.code to it.title },
         testTag = "trip-bill-subject",
         enabled = !readOnly,
         onValueChange = onSubjectCodeChange
      )
      // The Decimal keyboard only shapes input. The amount stays a raw string and is passed
      // straight to onAmountChange with no parsing or checking here.
      TripBudgetEditableField(
         label = "金额",
         value = amount,
         onValueChange = onAmountChange,
         icon = TriptzIconSource.Brand(TriptzBrandIcons.Bill),
         testTag = "trip-bill-amount",
         keyboardType = KeyboardType.Decimal,
         enabled = !readOnly
      )
      // Unlike the categories, tripPaymentMethodOptions is passed as it stands, without mapping.
      TripSingleChoiceField(
         label = "支付方式",
         value = paymentMethodCode,
         options = tripPaymentMethodOptions,
         testTag = "trip-bill-payment-method",
         enabled = !readOnly,
         onValueChange = onPaymentMethodCodeChange
      )
      TripBudgetEditableField(
         label = "备注",
         value = remark,
         onValueChange = onRemarkChange,
         icon = TriptzIconSource.Brand(TriptzBrandIcons.Edit),
         testTag = "trip-bill-remark",
         minLines = 2,
         enabled = !readOnly
      )
   }
}
