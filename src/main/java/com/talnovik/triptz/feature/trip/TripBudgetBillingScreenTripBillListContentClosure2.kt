/*
 * Supplies the body of the bill list as a composable lambda that runs inside a column scope. With
 * no bills it shows an inline notice; otherwise it stacks one TripBillRow per bill with 12 dp
 * between rows. Each row gets an editability flag from isEditableBy, computed from the current
 * user's id and names, plus open, update and delete actions bound to that bill.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class TripBudgetBillingScreenTripBillListContentClosure2(
    private val bills: List<TripBillPreview>,
    private val currentUserId: String?,
    private val currentUserName: String,
    private val currentDisplayName: String,
    private val onOpenBillDetail: (TripBillPreview) -> Unit,
    private val onUpdateBill: (TripBillPreview) -> Unit,
    private val onDeleteBill: (TripBillPreview) -> Unit
) {

    val content: @Composable ColumnScope.() -> Unit = {
        if (bills.isEmpty()) {
            TripEmptyInlineNotice("还没有账单", "先新增一笔账单。")
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                for (bill in bills) {
                    // Each callback is remembered with the outer handler and the bill as keys, so
                    // a row receives the same lambda instance across recompositions until one of
                    // those changes.
                    TripBillRow(
                        bill,
                        isEditableBy(bill, currentUserId, currentUserName, currentDisplayName),
                        remember(onOpenBillDetail, bill) { { onOpenBillDetail(bill) } },
                        remember(onUpdateBill, bill) { { onUpdateBill(bill) } },
                        remember(onDeleteBill, bill) { { onDeleteBill(bill) } }
                    )
                }
            }
        }
    }
}
