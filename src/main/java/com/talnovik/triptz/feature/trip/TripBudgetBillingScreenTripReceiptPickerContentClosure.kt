/*
 * Builds the receipt library panel in two stages. The first stage shows an upload entry when the
 * trip is writable, or a read-only hint otherwise. The second stage shows an empty-state notice or
 * the list of receipts. canWrite controls both the upload entry and whether each row gets a delete
 * callback.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors

/** Receipt library panel body: upload entry (or read-only hint) followed by the receipt list. */
internal class TripBudgetBillingScreenTripReceiptPickerContentClosure(
    private val canWrite: Boolean,
    private val uploading: Boolean,
    private val onUpload: () -> Unit,
    private val receipts: List<TripReceiptPreview>,
    private val onDelete: (TripReceiptPreview) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    /**
     * The panel's upload or hint stage always comes before its empty notice or list stage.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The upload entry appears only for writable trips.
        if (canWrite) {
            // While uploading is true, the title changes to the in-progress text. The same
            // onUpload callback is still passed either way.
            TripBudgetEntryRow(
                if (uploading) "上传中" else "上传凭证",
                "支持图片和 PDF",
                TriptzIconSource.Brand(TriptzBrandIcons.Upload),
                "trip-receipt-upload",
                onUpload,
            )
        } else {
            // For read-only trips, this hint says that receipts can only be viewed.
            Text(
                text = "当前行程为只读状态，仅可查看凭证库。",
                style = MaterialTheme.typography.bodySmall,
                color = TriptzColors.textSecondary,
            )
        }
        // An empty list shows the notice in place of the column. The upload entry or hint above it
        // still shows.
        if (receipts.isEmpty()) {
            // The notice tells the user that the library is empty and asks them to upload first.
            TripEmptyInlineNotice(
                "凭证库还是空的",
                "请先上传凭证。",
            )
        } else {
            // Rows are spaced 12dp apart, in the same order as the receipts list.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each row's delete lambda captures its own receipt, so tapping delete reports
                // that exact preview to onDelete.
                receipts.forEach { receipt ->
                    TripReceiptRow(
                        receipt,
                        if (canWrite) {
                            { onDelete(receipt) }
                        } else {
                            // Read-only trips pass null, so no delete action is given to the row.
                            null
                        },
                    )
                }
            }
        }
    }
}
