/*
 * Fills the editor's receipts card. When editable, an entry row shows the receipt count and calls
 * onOpenReceipts. Rows for at most the first two receipts follow, whether read-only or not.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.runtime.Composable
import com.talnovik.triptz.ui.brand.TriptzIconSource

/** Receipts card of the bill editor: a link to the receipt library and the first two receipts. */
internal class TripBudgetBillingScreenTripBillEditorContentClosure3(
    private val readOnly: Boolean,
    private val receipts: List<TripReceiptPreview>,
    private val onOpenReceipts: () -> Unit
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(scope: ColumnScope) {
      if (!readOnly) {
         // The count uses the full list, so five receipts show a count of five while only two rows
         // appear.
         TripBudgetEntryRow("打开凭证库", "凭证库 ${receipts.size} 个文件", TriptzIconSource.Material(Icons.Outlined.AttachFile), "trip-bill-open-receipts-from-editor", onOpenReceipts)
      }
      // take(2) also handles an empty or one-item list, drawing no rows or a single row.
      for (item in receipts.take(2)) {
         TripReceiptRow(item)
      }
   }
}
